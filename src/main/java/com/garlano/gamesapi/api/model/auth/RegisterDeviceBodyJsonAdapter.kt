/*
 * Converts RegisterDeviceBody to and from a JSON object keyed app_version, app_platform,
 * device_udid and app_id. fromJson walks the object once and stores each matched string in a
 * nullable local. It builds the result only after endObject, once all four locals are set. toJson
 * writes the four keys in a fixed order through one shared string adapter.
 */
package com.garlano.gamesapi.api.model.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RegisterDeviceBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RegisterDeviceBody>() {

  /**
   * Indexes here must match the when branches in fromJson: selectName returns 0 for app_version
   * through 3 for app_id, and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("app_version",
      "app_platform",
      "device_udid",
      "app_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "appVersion")

  /**
   * Capacity 40 is the exact length of the result: 21 characters of prefix, 18 of class name and
   * the closing parenthesis.
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("RegisterDeviceBody").append(')')
  }

  override fun fromJson(reader: JsonReader): RegisterDeviceBody {
    var appVersion: String? = null
    var platform: String? = null
    var deviceID: String? = null
    var appID: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          appVersion = stringAdapter.fromJson(reader)
          if (appVersion == null) {
              // An explicit JSON null is rejected here. An absent key is handled differently and
              // is caught after the loop.
              throw Util.unexpectedNull("appVersion", "app_version",
                  reader)
          }
        }
        1 -> {
          platform = stringAdapter.fromJson(reader)
          if (platform == null) {
              throw Util.unexpectedNull("platform", "app_platform",
                  reader)
          }
        }
        2 -> {
          deviceID = stringAdapter.fromJson(reader)
          if (deviceID == null) {
              throw Util.unexpectedNull("deviceID", "device_udid",
                  reader)
          }
        }
        3 -> {
          appID = stringAdapter.fromJson(reader)
          if (appID == null) {
              throw Util.unexpectedNull("appID", "app_id", reader)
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
    // Any key still unset throws here, naming both the property and the JSON key; an object
    // lacking only app_id fails at this step, not during the loop.
    return RegisterDeviceBody(
        appVersion = appVersion ?: throw Util.missingProperty("appVersion", "app_version",
            reader),
        platform = platform ?: throw Util.missingProperty("platform", "app_platform", reader),
        deviceID = deviceID ?: throw Util.missingProperty("deviceID", "device_udid", reader),
        appID = appID ?: throw Util.missingProperty("appID", "app_id", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: RegisterDeviceBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
    writer.beginObject()
    writer.name("app_version")
    stringAdapter.toJson(writer, value_.appVersion)
    writer.name("app_platform")
    stringAdapter.toJson(writer, value_.platform)
    writer.name("device_udid")
    stringAdapter.toJson(writer, value_.deviceID)
    writer.name("app_id")
    stringAdapter.toJson(writer, value_.appID)
    writer.endObject()
  }
}
