/*
 * Converts BatteryInfo to and from a JSON object of five properties, for Gson. status, health and
 * pluggedStatus are stored as int values and rebuilt through their fromInt functions, so they
 * round-trip. BatteryInfoJson reads every key at construction, and isValid and toJsonString
 * delegate to BatteryInfo's companion functions.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.BatteryHealth
import com.zalrobex.weplansdk.BatteryInfo
import com.zalrobex.weplansdk.BatteryStatus
import com.zalrobex.weplansdk.PluggedStatus
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

internal class BatteryInfoSerializer : ItemSerializer<BatteryInfo> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): BatteryInfo {
        // Unlike the other readers here, this one has no null check, so null or non-object JSON
        // makes the cast throw.
        return BatteryInfoJson(json as JsonObject)
    }

    override fun serialize(
        src: BatteryInfo,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return JsonObject().apply {
            addProperty("status", src.status.value)
            addProperty("temperatureRaw", src.temperatureRaw)
            addProperty("health", src.health.value)
            addProperty("pluggedStatus", src.pluggedStatus.value)
            addProperty("percentage", src.percentage)
        }
    }

    class BatteryInfoJson(json: JsonObject) : BatteryInfo {
        /**
         * Every key is required: nothing supplies a default, so a missing key throws during
         * construction.
         */
        override val status = BatteryStatus.fromInt(json.get("status").asInt)
        override val temperatureRaw = json.get("temperatureRaw").asInt
        override val percentage = json.get("percentage").asFloat
        override val health = BatteryHealth.fromInt(json.get("health").asInt)
        override val pluggedStatus = PluggedStatus.fromInt(json.get("pluggedStatus").asInt)

        override fun isValid(): Boolean = BatteryInfo.isValid(this)

        override fun toJsonString(): String = BatteryInfo.toJsonString(this)
    }
}
