/*
 * Declares the Retrofit service interfaces for the games backend: AuthService registers a device
 * and starts a session, and LogService reports the start and end of a play. Every call is a
 * suspend POST whose body object is serialized by the Retrofit converter. Tokens travel in the
 * HEADER_AUTH_TOKEN header, which ApiAuthenticator also checks to decide whether a rejected
 * request may be retried.
 */
package com.garlano.gamesapi.api

import com.garlano.gamesapi.api.model.auth.RegisterDeviceBody
import com.garlano.gamesapi.api.model.auth.RegisterDeviceResponse
import com.garlano.gamesapi.api.model.auth.StartSessionBody
import com.garlano.gamesapi.api.model.auth.StartSessionResponse
import com.garlano.gamesapi.api.model.log.PlayEndedBody
import com.garlano.gamesapi.api.model.log.PlayEndedResponse
import com.garlano.gamesapi.api.model.log.PlayStartedBody
import com.garlano.gamesapi.api.model.log.PlayStartedResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

object GamesApi {
    const val PRODUCTION_ENDPOINT = "https://games-api.example"

    /**
     * Header name shared by every authenticated call here and by ApiAuthenticator, so renaming it
     * changes which requests get retried.
     */
    const val HEADER_AUTH_TOKEN = "X-AUTH-TOKEN"

    /*
     * Authentication
     */
    interface AuthService {
        @POST("auth/registerdevice/")
        suspend fun registerDevice(@Body body: RegisterDeviceBody): RegisterDeviceResponse

        /**
         * Unlike the log calls, this one authenticates with the device token from registration,
         * not a session token.
         */
        @POST("auth/startsession/")
        suspend fun startSession(
            @Header(HEADER_AUTH_TOKEN)
            deviceToken: String,
            @Body body: StartSessionBody
        ): StartSessionResponse
    }

    /*
     * Logging
     */
    interface LogService {
        /**
         * Logging paths carry no trailing slash, unlike the auth paths, so each must be kept
         * exactly as the server routes it.
         */
        @POST("game/countryradios/log/play")
        suspend fun sendPlayStarted(
            @Header(HEADER_AUTH_TOKEN)
            sessionToken: String,
            @Body body: PlayStartedBody
        ): PlayStartedResponse

        @POST("game/countryradios/log/playended")
        suspend fun sendPlayEnded(
            @Header(HEADER_AUTH_TOKEN)
            sessionToken: String,
            @Body body: PlayEndedBody
        ): PlayEndedResponse
    }
}
