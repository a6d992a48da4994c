/*
 * Holds a success flag and the string found under the JSON key id, named playStartedId in Kotlin.
 */
package com.garlano.gamesapi.api.model.log

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayStartedResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "id") val playStartedId: String
)
