/*
 * Converts analytics events to and from a Gson JSON tree for local storage. serialize writes the
 * name, a params array and the timestamp in milliseconds. The params go through a shared Gson that
 * hands each AnalyticsParam to ParamSerializer. deserialize wraps the object in
 * JsonAnalyticsEvent, which reads every field once when it is built. An absent field falls back to
 * an empty name, an empty list or a zero timestamp.
 */
package com.zalrobex.sdk.core.repository.analytics.datasource.local

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AnalyticsEvent
import com.zalrobex.weplansdk.AnalyticsParam
import com.zalrobex.weplansdk.ParamType
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class SdkAnalyticsEventSerializer: ItemSerializer<AnalyticsEvent> {

    companion object {
        private val gson = GsonBuilder()
            .registerTypeHierarchyAdapter(AnalyticsParam::class.java, ParamSerializer())
            .create()

        /**
         * Captures the full generic list type, so both toJsonTree and fromJson treat each element
         * as an AnalyticsParam and route it to ParamSerializer through the hierarchy adapter.
         */
        private val paramsType: Type = object: TypeToken<List<AnalyticsParam<Any>>>() {}.type
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): AnalyticsEvent? {
        // Any element that is not a JsonObject makes this cast throw ClassCastException.
        return json?.let { JsonAnalyticsEvent(it as JsonObject) }
    }

    override fun serialize(src: AnalyticsEvent?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return src?.let { analyticsEvent ->
            JsonObject().apply {
                addProperty("name", analyticsEvent.name)
                add("params", gson.toJsonTree(analyticsEvent.params, paramsType))
                addProperty("timestamp", analyticsEvent.date.millis)
            }
        }
    }

    class JsonAnalyticsEvent(json: JsonObject): AnalyticsEvent {
        private val eventName: String = json["name"]?.asString.orEmpty()
        private val eventParams: List<AnalyticsParam<Any>> = json.getAsJsonArray("params")
            ?.let { gson.fromJson<List<AnalyticsParam<Any>>>(it, paramsType) }
            ?: emptyList()
        /**
         * A missing timestamp becomes WeplanDate(0), so such an event reads back with millis 0
         * rather than failing to decode.
         */
        private val eventDate: WeplanDate = json["timestamp"]?.asLong?.let { WeplanDate(it) } ?: WeplanDate(0)

        override val name: String
            get() = eventName

        override val params: List<AnalyticsParam<Any>>
            get() = eventParams

        override val date: WeplanDate
            get() = eventDate
    }

    class ParamSerializer: ItemSerializer<AnalyticsParam<Any>> {

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): AnalyticsParam<Any>? {
            val jsonObject = json as? JsonObject ?: return null

            // A missing type string becomes Unknown, which yields null below, as does a missing
            // key, so the param does not decode to a usable value.
            val type = jsonObject["type"]?.asString?.let { ParamType.fromString(it) } ?: ParamType.Unknown

            return jsonObject["key"]?.asString?.let { key ->
                when (type) {
                    // Only the key is required: a missing value still gives a param whose value is
                    // null.
                    ParamType.StringValue -> AnalyticsParam.StringParam(key, jsonObject["value"]?.asString)
                    ParamType.LongValue -> AnalyticsParam.LongParam(key, jsonObject["value"]?.asLong)
                    ParamType.Unknown -> null
                }
            }
        }

        override fun serialize(src: AnalyticsParam<Any>?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
            return src?.let { param ->
                JsonObject().apply {
                    addProperty("type", param.type.value)
                    addProperty("key", param.key)
                    when (param.type) {
                        // The casts expect the value to match the declared type, so a LongValue
                        // param holding a String throws ClassCastException. Unknown values are
                        // written as their toString text, which deserialize later turns into null.
                        ParamType.StringValue -> addProperty("value", param.value as String)
                        ParamType.LongValue -> addProperty("value", param.value as Long)
                        ParamType.Unknown -> addProperty("value", param.value.toString())
                    }
                }
            }
        }
    }
}
