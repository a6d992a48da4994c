/*
 * Converts AlarmSettings to and from a flat JSON object of five numeric properties, for Gson.
 * serialize writes each value, with the interval type as its int value. deserialize wraps the
 * object in AlarmSettingsJson, which reads every property once at construction. The keys drop the
 * Millis suffix of the properties, but both directions use the same keys, so written output reads
 * back unchanged.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.AlarmIntervalType
import com.zalrobex.weplansdk.AlarmSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

class AlarmSettingsSerializer : ItemSerializer<AlarmSettings> {

    override fun serialize(src: AlarmSettings?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return if (src == null) {
            null
        } else {
            JsonObject().apply {
                addProperty("intervalAlarmMinutes", src.intervalAlarmMinutes)
                addProperty("intervalAlarmType", src.intervalAlarmType.value)
                addProperty("syncAlarmFirstDelay", src.syncAlarmFirstDelayMillis)
                addProperty("syncAlarmDefaultDelay", src.syncAlarmDefaultDelayMillis)
                addProperty("syncAlarmDeadline", src.syncAlarmDeadlineMillis)
            }
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): AlarmSettings? {
        return if (json == null) {
            null
        } else {
            // JSON that is not an object makes this cast throw.
            AlarmSettingsJson(json as JsonObject)
        }
    }

    // Missing values fall back to the default alarm settings
    class AlarmSettingsJson(json: JsonObject): AlarmSettings {
        /**
         * Only absent keys take defaults: a key holding JSON null or a non-numeric value makes
         * construction throw.
         */
        override val intervalAlarmMinutes: Int = json.get("intervalAlarmMinutes")?.asInt ?: AlarmSettings.Default.intervalAlarmMinutes
        /**
         * The type is stored by its int value; AlarmIntervalType.Default applies when the key is
         * absent or fromInt yields null.
         */
        override val intervalAlarmType: AlarmIntervalType = json.get("intervalAlarmType")?.asInt?.let { AlarmIntervalType.fromInt(it) }
            ?: AlarmIntervalType.Default
        override val syncAlarmFirstDelayMillis: Long = json.get("syncAlarmFirstDelay")?.asLong ?: AlarmSettings.Default.syncAlarmFirstDelayMillis
        override val syncAlarmDefaultDelayMillis: Long = json.get("syncAlarmDefaultDelay")?.asLong ?: AlarmSettings.Default.syncAlarmDefaultDelayMillis
        override val syncAlarmDeadlineMillis: Long = json.get("syncAlarmDeadline")?.asLong ?: AlarmSettings.Default.syncAlarmDeadlineMillis

        override fun toJsonString(): String = AlarmSettings.toJsonString(this)
    }

}
