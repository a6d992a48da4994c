/*
 * Converts PlayEndedBody to and from a JSON object with the keys id, ended_from_error, play_time
 * and background_time. Three delegate adapters are built once from the Moshi instance, and the
 * long adapter serves both time fields. Reading puts each field into a nullable local and builds
 * the object only after the whole JSON object has been consumed.
 */
package com.garlano.gamesapi.api.model.log

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PlayEndedBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlayEndedBody>() {
    /**
     * The order of keys here sets the indexes selectName returns: 0 for id through 3 for
     * background_time, and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "ended_from_error",
        "play_time", "background_time")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
        "playStartedId")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(),
        "fromError")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
        emptySet(), "playTimeSeconds")
    /**
     * If a key appears twice, its last value is kept. A key present with a null value fails at
     * once with unexpectedNull, while an absent key fails only after endObject, with
     * missingProperty.
     */
    override fun fromJson(reader: JsonReader): PlayEndedBody {
        var playStartedId: String? = null
        var fromError: Boolean? = null
        var playTimeSeconds: Long? = null
        var playTimeBackgroundSeconds: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> playStartedId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("playStartedId", "id",
                        reader)
                1 -> fromError = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("fromError", "ended_from_error",
                        reader)
                2 -> playTimeSeconds = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("playTimeSeconds", "play_time",
                        reader)
                3 -> playTimeBackgroundSeconds = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("playTimeBackgroundSeconds",
                        "background_time", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value are skipped, so unknown keys are ignored even
                    // when their values are nested objects or arrays.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every required field is checked here, so a body missing any of the four keys yields no
        // object.
        return PlayEndedBody(
                playStartedId = playStartedId ?: throw Util.missingProperty("playStartedId",
                        "id", reader),
                fromError = fromError ?: throw Util.missingProperty("fromError",
                        "ended_from_error", reader),
                playTimeSeconds = playTimeSeconds ?: throw Util.missingProperty("playTimeSeconds",
                        "play_time", reader),
                playTimeBackgroundSeconds = playTimeBackgroundSeconds ?:
                        throw Util.missingProperty("playTimeBackgroundSeconds", "background_time",
                                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PlayEndedBody?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are always written in this fixed order, whatever order they were read in.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.playStartedId)
        writer.name("ended_from_error")
        booleanAdapter.toJson(writer, value.fromError)
        writer.name("play_time")
        longAdapter.toJson(writer, value.playTimeSeconds)
        writer.name("background_time")
        longAdapter.toJson(writer, value.playTimeBackgroundSeconds)
        writer.endObject()
    }

    /**
     * The capacity of 35 is the exact length of the result: 21 characters of prefix, 13 for
     * PlayEndedBody and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PlayEndedBody").append(')')
    }
}
