/*
 * Lets OkHttp retry a rejected request with a fresh session token. Only requests that already
 * carried the auth header qualify, and the chain of prior responses caps the attempts at
 * MAX_AUTH_ATTEMPTS. The thread blocks while SessionManager starts a new session; on success the
 * original request is rebuilt with the new token. Returning null makes OkHttp give up and deliver
 * the failed response. Crash logging defaults to Firebase Crashlytics and can be replaced through
 * the constructor.
 */
package com.garlano.gamesapi.api.auth

import com.garlano.gamesapi.api.GamesApi
import com.garlano.gamesapi.api.session.SessionManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import timber.log.Timber

class ApiAuthenticator(
    private val sessionManager: SessionManager,
    private val crashLogMessage: (String) -> Unit = { FirebaseCrashlytics.getInstance().log(it) },
    private val crashReportException: (Throwable) -> Unit = { FirebaseCrashlytics.getInstance().recordException(it) }
) : Authenticator {

    @Suppress("ReturnCount")
    override fun authenticate(route: Route?, response: Response): Request? {
        // Requests without the auth header get the failed response unchanged.
        if (!needsAuthentication(response)) {
            return null
        }

        // The count includes the current response: the first failure counts 1 and the first
        // retry's failure counts 2, both retried, while the third counts 3 and stops, so two
        // re-authentications at most.
        if (priorResponseCount(response) >= MAX_AUTH_ATTEMPTS) {
            Timber.e("Exceeded max number of authentication attempts")
            reportAuthFailure(response)
            return null
        }

        // blocks the thread while authenticating
        val cause = runBlocking {
            // Forces a new session, since the cached token was just rejected; OkHttp's
            // Authenticator is synchronous, hence runBlocking.
            sessionManager.authenticate(forceStartSession = true)
        }.exceptionOrNull()
        if (cause != null) {
            Timber.e(cause, "Fatal error while authenticating, discarding request")
            return null
        }

        // auth succeeded at this point, so grab the fresh session token and replace it on the request
        val sessionToken = sessionManager.getSessionToken()!!
        crashLogMessage("Will re-authenticate user with new session token")
        // header() replaces the old token rather than adding a second value.
        return response.request.withAuthToken(sessionToken.token)
    }

    private fun reportAuthFailure(response: Response) {
        val statusCodes = priorResponseHttpCodes(response)
        crashLogMessage("Failed authentication with codes: ${statusCodes.joinToString()}")
        crashReportException(RuntimeException("Exceeded max number of authentication attempts ($MAX_AUTH_ATTEMPTS)"))
    }

    private fun needsAuthentication(response: Response): Boolean {
        return response.request.header(GamesApi.HEADER_AUTH_TOKEN) != null
    }

    private fun Request.withAuthToken(token: String): Request {
        return newBuilder()
            .header(GamesApi.HEADER_AUTH_TOKEN, token)
            .build()
    }

    // Each loop pass moves current to its priorResponse through also, stopping when there is none.
    private fun priorResponseCount(response: Response): Int {
        var current: Response? = response
        var count = 1
        while (current?.priorResponse?.also { current = it } != null) {
            count++
        }
        return count
    }

    // Codes are collected newest first, e.g. [401, 401, 401] when the cap is reached.
    private fun priorResponseHttpCodes(response: Response): List<Int> {
        val codes = mutableListOf<Int>()
        codes.add(response.code)
        var current: Response? = response
        while (current?.priorResponse?.also { current = it } != null) {
            codes.add(current!!.code)
        }
        return codes
    }
}

/**
 * A value of 3 allows two retries after the original request.
 */
internal const val MAX_AUTH_ATTEMPTS = 3
