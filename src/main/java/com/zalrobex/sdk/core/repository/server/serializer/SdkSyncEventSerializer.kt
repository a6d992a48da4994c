/*
 * Builds the JSON body for one synced KPI event. A KPI-specific serializer first renders the
 * event's data into a JSON object. Five metadata sections (sdk, sync, network, app, deviceInfo)
 * are then added to that object. Each section comes from serializing the same event object through
 * a shared Gson, whose registered adapters each read one interface view of it.
 */
package com.zalrobex.sdk.core.repository.server.serializer

import com.zalrobex.sdk.core.domain.api.serializer.CustomKpiSerializerProvider
import com.zalrobex.weplansdk.KpiSyncData
import com.zalrobex.weplansdk.KpiMetadata
import com.zalrobex.weplansdk.SdkSyncAppHostInfo
import com.zalrobex.weplansdk.SdkSyncClientInfo
import com.zalrobex.weplansdk.SdkSyncDeviceInfo
import com.zalrobex.weplansdk.SdkSyncEvent
import com.zalrobex.weplansdk.SdkSyncNetworkInfo
import com.zalrobex.weplansdk.SdkSyncSyncInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class SdkSyncEventSerializer<EVENT: SdkSyncEvent<DATA>, DATA: KpiSyncData> constructor(
    kpiMetadata: KpiMetadata<*, DATA>
): JsonSerializer<EVENT> {

    companion object {
        /**
         * Each adapter is keyed by the declared type passed to toJsonTree below, and that declared
         * type picks which section gets written.
         */
        private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(SdkSyncClientInfo::class.java, SdkSyncClientInfoSerializer())
            .registerTypeAdapter(SdkSyncSyncInfo::class.java, SdkSyncSyncInfoSerializer())
            .registerTypeAdapter(SdkSyncNetworkInfo::class.java, SdkSyncNetworkInfoSerializer())
            .registerTypeAdapter(SdkSyncAppHostInfo::class.java, SdkSyncAppHostInfoSerializer())
            .registerTypeAdapter(SdkSyncDeviceInfo::class.java, SdkSyncDeviceInfoSerializer())
            .create()
    }

    /**
     * Resolved once per instance from the metadata. The cast assumes the provider returns a
     * serializer for DATA.
     */
    private val serializer: JsonSerializer<DATA> =
        CustomKpiSerializerProvider.init(kpiMetadata).getSerializer() as JsonSerializer<DATA>

    override fun serialize(
        src: EVENT,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // The data serializer must return a JSON object, otherwise this cast throws and no
        // sections are added.
        val json = serializer.serialize(src.getSyncData(), typeOfSrc, context) as JsonObject

        json.add("sdk", gson.toJsonTree(src, SdkSyncClientInfo::class.java))
        json.add("sync", gson.toJsonTree(src, SdkSyncSyncInfo::class.java))
        json.add("network", gson.toJsonTree(src, SdkSyncNetworkInfo::class.java))
        json.add("app", gson.toJsonTree(src, SdkSyncAppHostInfo::class.java))
        json.add("deviceInfo", gson.toJsonTree(src, SdkSyncDeviceInfo::class.java))

        return json
    }
}
