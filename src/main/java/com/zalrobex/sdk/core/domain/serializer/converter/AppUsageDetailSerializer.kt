/*
 * Writes an AppUsageDetail as one flat JSON object for Gson, with figures for five network
 * buckets: Wi-Fi, 2G, 3G, 4G and unknown mobile. Each bucket gets bytes in, bytes out, usage time
 * and launch count, written through the imported add extension rather than addProperty.
 * deserialize returns null for any input, so this adapter only writes.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.AppUsageDetail
import com.zalrobex.weplansdk.add
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

internal class AppUsageDetailSerializer : ItemSerializer<AppUsageDetail> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AppUsageDetail? = null

    override fun serialize(
        src: AppUsageDetail,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return JsonObject().apply {
            // appUid comes from uid and appPackage from packageName. The timeUsage keys drop the
            // InMillis suffix, so their values are milliseconds. The unknown-network keys say
            // MobileUnknown, while the source properties say Unknown.
            add("appUid", src.uid)
            add("appPackage", src.packageName)
            add("appName", src.appName)
            add("bytesInWifi", src.bytesInWifi)
            add("bytesOutWifi", src.bytesOutWifi)
            add("timeUsageWifi", src.timeUsageWifiInMillis)
            add("launchesWifi", src.launchesWifi)
            add("bytesIn2G", src.bytesIn2G)
            add("bytesOut2G", src.bytesOut2G)
            add("timeUsage2G", src.timeUsage2GInMillis)
            add("launches2G", src.launches2G)
            add("bytesIn3G", src.bytesIn3G)
            add("bytesOut3G", src.bytesOut3G)
            add("timeUsage3G", src.timeUsage3GInMillis)
            add("launches3G", src.launches3G)
            add("bytesIn4G", src.bytesIn4G)
            add("bytesOut4G", src.bytesOut4G)
            add("timeUsage4G", src.timeUsage4GInMillis)
            add("launches4G", src.launches4G)
            add("bytesInMobileUnknown ", src.bytesInUnknown)
            add("bytesOutMobileUnknown", src.bytesOutUnknown)
            add("timeUsageMobileUnknown ", src.timeUsageUnknownInMillis)
            add("launchesUsageMobileUnknown", src.launchesUnknown)
        }
    }
}
