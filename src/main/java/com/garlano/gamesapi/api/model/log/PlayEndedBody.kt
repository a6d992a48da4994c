/*
 * Carries a play-ended record for Moshi: the id of the started play, whether an error ended it,
 * and play and background time in seconds.
 */
package com.garlano.gamesapi.api.model.log

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayEndedBody(
    @Json(name = "id")
    val playStartedId: String,
    @Json(name = "ended_from_error")
    val fromError: Boolean,
    @Json(name = "play_time")
    val playTimeSeconds: Long,
    @Json(name = "background_time")
    val playTimeBackgroundSeconds: Long
)
