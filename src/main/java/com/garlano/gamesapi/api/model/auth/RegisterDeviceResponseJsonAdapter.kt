/*
 * Reads and writes RegisterDeviceResponse using the keys InstallationID and SecretKey. Unlike
 * RegisterDeviceBodyJsonAdapter, neither key is required. fromJson collects whatever keys are
 * present, then builds a default instance and overwrites only the fields that were found.
 */
package com.garlano.gamesapi.api.model.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RegisterDeviceResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RegisterDeviceResponse>() {

  /**
   * Index 0 is InstallationID and 1 is SecretKey, matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("InstallationID",
      "SecretKey")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "installationId")

  /**
   * 44 equals the length of the string built here: 21 prefix characters, 22 for the class name and
   * one parenthesis.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("RegisterDeviceResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): RegisterDeviceResponse {
    var installationId: String? = null
    var secretKey: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          installationId = stringAdapter.fromJson(reader)
          // A key present with a JSON null still throws, even though the property itself is
          // nullable; only an absent key yields null.
          if (installationId == null) {
              throw Util.unexpectedNull("installationId",
                  "InstallationID", reader)
          }
        }
        1 -> {
          secretKey = stringAdapter.fromJson(reader)
          if (secretKey == null) {
              throw Util.unexpectedNull("secretKey", "SecretKey",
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
    val result = RegisterDeviceResponse().apply {
      // The elvis keeps the constructor default when the key never appeared; for example, input
      // with only SecretKey leaves installationId null.
      this.installationId = installationId ?: this.installationId
      this.secretKey = secretKey ?: this.secretKey
    }
    return result
  }

  override fun toJson(writer: JsonWriter, value_: RegisterDeviceResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
    writer.beginObject()
    writer.name("InstallationID")
    stringAdapter.toJson(writer, value_.installationId)
    writer.name("SecretKey")
    stringAdapter.toJson(writer, value_.secretKey)
    writer.endObject()
  }
}
