@file:JvmName("GameApiTokensKt")

package com.garlano.gamesapi.persistence

/**
 * 23 * 60 * 60 * 1000 = 82800000 ms, matching the threshold hard-coded in needsRefresh.
 */
private const val SESSION_TOKEN_MAX_AGE: Long = 23 * 60 * 60 * 1000L 	// 23 hours
