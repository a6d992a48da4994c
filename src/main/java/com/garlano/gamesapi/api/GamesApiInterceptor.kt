package com.garlano.gamesapi.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the calling app on every request to the games backend.
 */
class GamesApiInterceptor(private val applicationId: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces an X-APP-ID set earlier, so each request carries exactly one.
        val request = chain.request().newBuilder()
            .header(HEADER_APP_ID, applicationId)
            .build()
        return chain.proceed(request)
    }

    private companion object {
        const val HEADER_APP_ID = "X-APP-ID"
    }
}
