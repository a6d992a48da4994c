/*
 * Converts BaseThroughput to and from a JSON object holding the single saveBytesHistogram flag,
 * for Gson. Writing reads the flag through its method; reading wraps the object in
 * BaseThroughputJson, which copies the flag once at construction.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.BaseThroughput
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

class BaseThroughputSerializer : ItemSerializer<BaseThroughput> {

    override fun serialize(src: BaseThroughput?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return if (src == null) {
            null
        } else {
            JsonObject().apply {
                addProperty("saveBytesHistogram", src.saveBytesHistogram())
            }
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): BaseThroughput? {
        return if (json == null) {
            null
        } else {
            // JSON that is not an object makes this cast throw.
            BaseThroughputJson(json as JsonObject)
        }
    }

    class BaseThroughputJson(json: JsonObject): BaseThroughput {
        /**
         * The key is required: nothing supplies a default, so an absent key makes construction
         * throw.
         */
        private val saveBytesHistogram: Boolean = json["saveBytesHistogram"].asBoolean

        override fun saveBytesHistogram(): Boolean = saveBytesHistogram

        override fun toJsonString(): String = BaseThroughput.toJsonString(this)
    }

}
