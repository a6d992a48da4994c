/*
 * Reads and writes StartSessionResponse as a one-key JSON object under SessionID, skipping any
 * other keys. The key is optional on read. The result starts from a default instance and takes the
 * parsed id only if one was seen.
 */
package com.garlano.gamesapi.api.model.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StartSessionResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<StartSessionResponse>() {

  private val options: JsonReader.Options = JsonReader.Options.of("SessionID")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "sessionId")

  /**
   * 42 is the exact length: 21 prefix characters, 20 for the class name, one parenthesis.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("StartSessionResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): StartSessionResponse {
    var sessionId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          sessionId = stringAdapter.fromJson(reader)
          // An explicit null value for SessionID throws rather than leaving sessionId null.
          if (sessionId == null) {
              throw Util.unexpectedNull("sessionId", "SessionID",
                  reader)
          }
        }
        -1 -> {
          /*
           * Unknown name, skip it.
           */
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = StartSessionResponse().apply {
      // With no SessionID key the elvis assigns the existing default, so the field stays null.
      this.sessionId = sessionId ?: this.sessionId
    }
    return result
  }

  override fun toJson(writer: JsonWriter, value_: StartSessionResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
    writer.beginObject()
    writer.name("SessionID")
    stringAdapter.toJson(writer, value_.sessionId)
    writer.endObject()
  }
}
