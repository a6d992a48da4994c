/*
 * Holds a single success flag, read from the JSON key success.
 */
package com.garlano.gamesapi.api.model.log

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayEndedResponse(
    @Json(name = "success")
    val success: Boolean
)
