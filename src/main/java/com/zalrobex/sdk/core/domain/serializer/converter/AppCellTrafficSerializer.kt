/*
 * Writes AppCellTraffic per-app traffic records to JSON for Gson; deserialize returns null for any
 * input, so this adapter only writes.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.AppCellTraffic
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

internal class AppCellTrafficSerializer : ItemSerializer<AppCellTraffic> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AppCellTraffic? = null

    /**
     * Both networkType and coverageType come from src.networkType, so the two properties always
     * agree; both are written as int values. duration and granularity are written as they are,
     * with no unit conversion.
     */
    override fun serialize(
        src: AppCellTraffic,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return JsonObject().apply {
            addProperty("appUid", src.appUid)
            addProperty("appName", src.appName)
            addProperty("appPackage", src.appPackage)
            addProperty("bytesIn", src.bytesIn)
            addProperty("bytesOut", src.bytesOut)
            addProperty("networkType", src.networkType.value)
            addProperty("coverageType", src.networkType.coverageType.value)
            addProperty("duration", src.duration)
            addProperty("granularity", src.granularity)
        }
    }
}
