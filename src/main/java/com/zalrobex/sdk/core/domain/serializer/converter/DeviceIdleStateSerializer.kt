/*
 * Converts a DeviceIdleState to and from a JSON object holding two booleans under "light" and
 * "deep". Serializing copies both flags, and deserializing wraps the object in a private
 * implementation that reads each flag once, when it is constructed. A null input gives null in
 * both directions.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.DeviceIdleState
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class DeviceIdleStateSerializer : ItemSerializer<DeviceIdleState> {

    companion object {
        private const val LIGHT_FIELD = "light"
        private const val DEEP_FIELD = "deep"
    }
    
    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext?): DeviceIdleState? {
        if(json == null) return null
        // The element must be a JSON object; any other element type fails this cast.
        return JsonDeviceIdleState(json as JsonObject)
    }

    override fun serialize(src: DeviceIdleState?, typeOfSrc: Type, context: JsonSerializationContext?): JsonElement? {
        if(src == null) return null
        
        val jsonObject = JsonObject()

        jsonObject.addProperty(LIGHT_FIELD, src.isLight)
        jsonObject.addProperty(DEEP_FIELD, src.isDeep)
        
        return jsonObject
    }

    private class JsonDeviceIdleState(json: JsonObject): DeviceIdleState {

        /**
         * A missing key falls back to the matching flag of DeviceIdleState.Default, so
         * {"light":true} reads back as light true, with deep taken from the default.
         */
        override val isLight: Boolean = json.get(LIGHT_FIELD)?.asBoolean ?: DeviceIdleState.Default.isLight
        override val isDeep: Boolean = json.get(DEEP_FIELD)?.asBoolean ?: DeviceIdleState.Default.isDeep
        
    }
}
