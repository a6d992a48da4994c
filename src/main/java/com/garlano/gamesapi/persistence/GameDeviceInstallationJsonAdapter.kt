/*
 * Reads and writes GameDeviceInstallation as a JSON object with the keys timestampMs, appVersion,
 * installationId and secretKey. Keys are matched through a prebuilt options table. Values go
 * through a Long adapter and through one String adapter that the three text fields share. Reading
 * requires every key with a non-null value, and writing emits all four keys in a fixed order.
 */
package com.garlano.gamesapi.persistence

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class GameDeviceInstallationJsonAdapter(moshi: Moshi) : JsonAdapter<GameDeviceInstallation>() {
  private val options: JsonReader.Options = JsonReader.Options.of("timestampMs", "appVersion", "installationId",
      "secretKey")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestampMs")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "appVersion")

  /**
   * The buffer capacity of 44 equals the length of the result: 21 characters of prefix, 22 of the
   * class name and 1 closing parenthesis.
   */
  public override fun toString(): String =
      buildString(44) {
        append("GeneratedJsonAdapter(").append("GameDeviceInstallation").append(')')
      }

  public override fun fromJson(reader: JsonReader): GameDeviceInstallation {
    var timestampMs: Long? = null
    var appVersion: String? = null
    var installationId: String? = null
    var secretKey: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, from 0 to 3, or -1 for a key that is not
      // listed. If a key appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> {
          timestampMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestampMs",
              "timestampMs", reader)
        }
        1 -> {
          appVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appVersion",
              "appVersion", reader)
        }
        2 -> {
          installationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("installationId",
              "installationId", reader)
        }
        3 -> {
          secretKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("secretKey",
              "secretKey", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name leaves the reader at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared is reported here as a missing property. This is a different error
    // from a key present with a null value, which has already failed inside the loop.
    return GameDeviceInstallation(
        timestampMs = timestampMs ?: throw Util.missingProperty("timestampMs", "timestampMs", reader),
        appVersion = appVersion ?: throw Util.missingProperty("appVersion", "appVersion", reader),
        installationId = installationId ?: throw Util.missingProperty("installationId",
            "installationId", reader),
        secretKey = secretKey ?: throw Util.missingProperty("secretKey", "secretKey", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GameDeviceInstallation?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("timestampMs")
    longAdapter.toJson(writer, value_.timestampMs)
    writer.name("appVersion")
    stringAdapter.toJson(writer, value_.appVersion)
    writer.name("installationId")
    stringAdapter.toJson(writer, value_.installationId)
    writer.name("secretKey")
    stringAdapter.toJson(writer, value_.secretKey)
    writer.endObject()
  }
}
