/*
 * Holds one mutable, nullable session id that defaults to null.
 */
package com.garlano.gamesapi.api.model.auth

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class StartSessionResponse {
    @Json(name = "SessionID") var sessionId: String? = null
}
