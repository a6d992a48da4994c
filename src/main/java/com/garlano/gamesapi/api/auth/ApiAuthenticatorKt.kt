@file:JvmName("ApiAuthenticatorKt")

package com.garlano.gamesapi.api.auth

/**
 * Upper bound on the response chain length, counted including the first response.
 */
internal const val MAX_AUTH_ATTEMPTS = 3
