/*
 * Four required strings for device registration, each serialized under the JSON key named in its
 * @Json annotation.
 */
package com.garlano.gamesapi.api.model.auth

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterDeviceBody (
    @Json(name = "app_version") val appVersion: String,
    @Json(name = "app_platform") val platform: String,
    @Json(name = "device_udid") val deviceID: String,
    @Json(name = "app_id") val appID: String
)
