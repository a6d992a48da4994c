/*
 * Reads and writes GameSessionToken as a JSON object with the keys timestampMs and token, using
 * the same scheme as the installation adapter. When reading, both keys must be present with
 * non-null values and unknown keys are skipped. When writing, both keys are always emitted in that
 * order.
 */
package com.garlano.gamesapi.persistence

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class GameSessionTokenJsonAdapter(moshi: Moshi) : JsonAdapter<GameSessionToken>() {
  private val options: JsonReader.Options = JsonReader.Options.of("timestampMs", "token")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestampMs")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  public override fun toString(): String =
      buildString(38) {
        append("GeneratedJsonAdapter(").append("GameSessionToken").append(')')
      }

  public override fun fromJson(reader: JsonReader): GameSessionToken {
    var timestampMs: Long? = null
    var token: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Index 0 is timestampMs and index 1 is token, matching the order given to options. An index
      // of -1 means an unrecognised key.
      when (reader.selectName(options)) {
        0 -> {
          timestampMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestampMs",
              "timestampMs", reader)
        }
        1 -> {
          token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
              reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GameSessionToken(
        timestampMs = timestampMs ?: throw Util.missingProperty("timestampMs", "timestampMs", reader),
        token = token ?: throw Util.missingProperty("token", "token", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GameSessionToken?) {
    // A null value is rejected here, so callers that need nulls must wrap this adapter with
    // nullSafe, as the exception message says.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("timestampMs")
    longAdapter.toJson(writer, value_.timestampMs)
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.endObject()
  }
}
