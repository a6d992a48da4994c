/*
 * Reads and writes PlayEndedResponse as a JSON object with one success key, using a boolean
 * adapter obtained once from Moshi. Unknown keys are skipped. A null success fails immediately,
 * and an absent one fails once the object has ended.
 */
package com.garlano.gamesapi.api.model.log

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PlayEndedResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlayEndedResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("success")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(),
        "success")
    override fun fromJson(reader: JsonReader): PlayEndedResponse {
        var success: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If success appears more than once, the last value wins.
                0 -> success = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("success", "success", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PlayEndedResponse(
                success = success ?: throw Util.missingProperty("success", "success",  reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PlayEndedResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Output always holds exactly the success key, even though reading accepts extra keys.
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.endObject()
    }

    /**
     * The capacity of 39 is 21 prefix characters, 17 for PlayEndedResponse and 1 closing
     * parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("PlayEndedResponse").append(')')
    }
}
