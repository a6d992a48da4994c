/*
 * Converts StartSessionBody to and from a JSON object with eight fixed keys. fromJson reads the
 * object in one pass, routing each key by its index in the options table to the string or int
 * adapter. Values are held in nullable locals, and only after endObject does it require that every
 * local is set. toJson writes all eight keys in declaration order, choosing the adapter by field
 * type.
 */
package com.garlano.gamesapi.api.model.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StartSessionBodyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<StartSessionBody>() {

  /**
   * Order is significant: selectName returns the position in this list, so network_status is 0 and
   * screen_height is 7, and the when branches are numbered to match. Inserting a key shifts every
   * later index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("network_status",
      "locale",
      "device_model",
      "device_vendor",
      "os_version",
      "os_name",
      "screen_width",
      "screen_height")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "networkStatus")

  /**
   * Requesting the primitive int type gives osVersion, screenWidth and screenHeight one shared Int
   * adapter, separate from the String adapter shared by the other five fields.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "osVersion")

  /**
   * 38 is 21 prefix characters, 16 for StartSessionBody and one for the closing parenthesis.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("StartSessionBody").append(')')
  }

  override fun fromJson(reader: JsonReader): StartSessionBody {
    var networkStatus: String? = null
    var locale: String? = null
    var deviceModel: String? = null
    var deviceVendor: String? = null
    // Int fields are held as Int? so that null can mark a key not yet seen, since zero is a legal
    // value.
    var osVersion: Int? = null
    var osName: String? = null
    var screenWidth: Int? = null
    var screenHeight: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          networkStatus = stringAdapter.fromJson(reader)
          if (networkStatus == null) {
              throw Util.unexpectedNull("networkStatus",
                  "network_status", reader)
          }
        }
        1 -> {
          locale = stringAdapter.fromJson(reader)
          if (locale == null) {
              throw Util.unexpectedNull("locale", "locale", reader)
          }
        }
        2 -> {
          deviceModel = stringAdapter.fromJson(reader)
          if (deviceModel == null) {
              throw Util.unexpectedNull("deviceModel",
                  "device_model", reader)
          }
        }
        3 -> {
          deviceVendor = stringAdapter.fromJson(reader)
          if (deviceVendor == null) {
              throw Util.unexpectedNull("deviceVendor",
                  "device_vendor", reader)
          }
        }
        4 -> {
          // The same null rule applies as for the strings: an explicit null throws here, while an
          // absent os_version is caught at construction.
          osVersion = intAdapter.fromJson(reader)
          if (osVersion == null) {
              throw Util.unexpectedNull("osVersion", "os_version",
                  reader)
          }
        }
        5 -> {
          osName = stringAdapter.fromJson(reader)
          if (osName == null) {
              throw Util.unexpectedNull("osName", "os_name", reader)
          }
        }
        6 -> {
          screenWidth = intAdapter.fromJson(reader)
          if (screenWidth == null) {
              throw Util.unexpectedNull("screenWidth", "screen_width",
                  reader)
          }
        }
        7 -> {
          screenHeight = intAdapter.fromJson(reader)
          if (screenHeight == null) {
              throw Util.unexpectedNull("screenHeight", "screen_height",
                  reader)
          }
        }
        -1 -> {
          /*
           * Unknown name, skip it.
           */
          reader.skipName()
          // Skipping the value after the name keeps the reader aligned on the next key; without it
          // the unknown value would be read as a name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Construction happens only once the whole object is consumed, so a missing key is reported
    // after reading. The first missing field in argument order is the one named; for example,
    // locale is reported before osName.
    return StartSessionBody(
        networkStatus = networkStatus ?: throw Util.missingProperty("networkStatus",
            "network_status", reader),
        locale = locale ?: throw Util.missingProperty("locale", "locale", reader),
        deviceModel = deviceModel ?: throw Util.missingProperty("deviceModel",
            "device_model", reader),
        deviceVendor = deviceVendor ?: throw Util.missingProperty("deviceVendor",
            "device_vendor", reader),
        osVersion = osVersion ?: throw Util.missingProperty("osVersion", "os_version",
            reader),
        osName = osName ?: throw Util.missingProperty("osName", "os_name", reader),
        screenWidth = screenWidth ?: throw Util.missingProperty("screenWidth", "screen_width",
            reader),
        screenHeight = screenHeight ?: throw Util.missingProperty("screenHeight",
            "screen_height", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: StartSessionBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
    writer.beginObject()
    writer.name("network_status")
    stringAdapter.toJson(writer, value_.networkStatus)
    writer.name("locale")
    stringAdapter.toJson(writer, value_.locale)
    writer.name("device_model")
    stringAdapter.toJson(writer, value_.deviceModel)
    writer.name("device_vendor")
    stringAdapter.toJson(writer, value_.deviceVendor)
    writer.name("os_version")
    intAdapter.toJson(writer, value_.osVersion)
    writer.name("os_name")
    stringAdapter.toJson(writer, value_.osName)
    writer.name("screen_width")
    intAdapter.toJson(writer, value_.screenWidth)
    writer.name("screen_height")
    intAdapter.toJson(writer, value_.screenHeight)
    writer.endObject()
  }
}
