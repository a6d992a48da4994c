/*
 * Reads and writes PlayStartedResponse as a two-key JSON object, success then id. fromJson accepts
 * both keys in any order, skips unknown keys, and throws if either value is null or absent; toJson
 * always writes both keys in that order.
 */
package com.garlano.gamesapi.api.model.log

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PlayStartedResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PlayStartedResponse>() {
  /**
   * success is index 0 and id is index 1, matching the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "id")
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "playStartedId")

  /**
   * Capacity 41 is 21 for the prefix, 19 for PlayStartedResponse and 1 for the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("PlayStartedResponse").append(')') }

  override fun fromJson(reader: JsonReader): PlayStartedResponse {
    var success: Boolean? = null
    var playStartedId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
      0 -> success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
          "success", reader)
      // A JSON null id fails here, while an absent id fails only after endObject, in the
      // constructor call.
      1 -> playStartedId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
          "playStartedId", "id", reader)
      -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PlayStartedResponse(
        success = success ?: throw Util.missingProperty("success", "success", reader),
        playStartedId = playStartedId ?: throw Util.missingProperty("playStartedId", "id", reader)
    )
  }

  /**
   * A null value throws before anything is written, so the writer is left unchanged.
   */
  override fun toJson(writer: JsonWriter, value_: PlayStartedResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("id")
    stringAdapter.toJson(writer, value_.playStartedId)
    writer.endObject()
  }
}
