/*
 * Sends play-logging events through LogService, building each body with the mapper and attaching
 * the current session token from SessionManager. authenticate must have produced a session first,
 * because both send methods throw RuntimeException when no session token is held. sendPlayStarted
 * returns the server's play id, which is the id sendPlayEnded needs to close that same play.
 * shouldIgnoreError lets callers filter out HTTP 418 failures that Retrofit raises as
 * HttpException.
 */
package com.garlano.gamesapi.api

import com.garlano.gamesapi.api.session.SessionManager
import com.garlano.gamesapi.mappers.GamesApiMapper
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.repository.model.GameProgress
import retrofit2.HttpException

class GamesApiDataSource(
    private val service: GamesApi.LogService,
    private val mapper: GamesApiMapper,
    private val sessionManager: SessionManager
) {
    suspend fun authenticate() {
        sessionManager.authenticate()
    }

    /**
     * Delegates to the companion so code without an instance applies the same rule.
     */
    fun shouldIgnoreError(throwable: Throwable): Boolean = Companion.shouldIgnoreError(throwable)

    companion object {
        fun shouldIgnoreError(throwable: Throwable): Boolean {
            // HTTP 418 responses are not treated as errors
            return throwable is HttpException && throwable.code() == 418
        }
    }

    /**
     * Needs an existing session; the body is built before the token check, so the device id is
     * read even when the call then throws.
     */
    suspend fun sendPlayStarted(
        type: GamePlayableType,
        playableId: Long,
        success: Boolean,
        isFavorite: Boolean,
        progress: GameProgress
    ): String {
        // Build request
        val body = mapper.logPlayStartedBody(
            deviceUdid = sessionManager.getDeviceId(),
            playableId = playableId,
            type = type,
            success = success,
            isFavorite = isFavorite,
            progress = progress
        )

        // Send request
        val sessionToken =
            sessionManager.getSessionToken() ?: throw RuntimeException("Not authenticated, can't send playStarted")
        // The token string goes into the header unchanged; the returned playStartedId is the value
        // to pass later to sendPlayEnded.
        return service.sendPlayStarted(sessionToken.token, body).playStartedId
    }

    /**
     * playStartedId must come from an earlier sendPlayStarted.
     */
    suspend fun sendPlayEnded(playStartedId: String, fromError: Boolean, progress: GameProgress) {
        // Build request
        val body = mapper.logPlayEndedBody(playStartedId, fromError, progress)

        // Send request
        val sessionToken =
            sessionManager.getSessionToken() ?: throw RuntimeException("Not authenticated, can't send playStarted")
        // The response is discarded; a non-2xx reply surfaces as an HttpException from Retrofit.
        service.sendPlayEnded(sessionToken.token, body)
    }
}
