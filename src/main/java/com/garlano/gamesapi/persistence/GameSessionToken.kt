/*
 * Holds a session token together with the time it was stored. needsRefresh treats the token as
 * stale once 23 hours have passed since that time.
 */
package com.garlano.gamesapi.persistence

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GameSessionToken(
    @Json(name = "timestampMs")
    val timestampMs: Long,

    @Json(name = "token")
    val token: String
){

    fun needsRefresh(): Boolean {
        val currentTime = System.currentTimeMillis()
        // With the limit of 82,800,000 ms, a token stored at 1,000 needs a refresh from 82,801,000
        // onward. A timestamp later than now gives a negative age, so no refresh is asked for.
        return currentTime - timestampMs >= SESSION_TOKEN_MAX_AGE
    }

}

private const val SESSION_TOKEN_MAX_AGE: Long = 23 * 60 * 60 * 1000L 	// 23 hours
