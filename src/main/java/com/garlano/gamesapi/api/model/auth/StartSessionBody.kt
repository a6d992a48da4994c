/*
 * Eight required fields sent to start a session, five strings and three integers, each serialized
 * under the snake_case key named in its @Json annotation.
 */
package com.garlano.gamesapi.api.model.auth

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StartSessionBody (
    @Json(name = "network_status") val networkStatus: String,
    @Json(name = "locale") val locale: String,
    @Json(name = "device_model") val deviceModel: String,
    @Json(name = "device_vendor") val deviceVendor: String,
    @Json(name = "os_version") val osVersion: Int,
    @Json(name = "os_name") val osName: String,
    @Json(name = "screen_width") val screenWidth: Int,
    @Json(name = "screen_height") val screenHeight: Int
)
