package com.garlano.gamesapi.repository

/**
 * Delay in milliseconds, 1500 ms here; private, so visible only within this file.
 */
private const val GAMES_EVENT_DELAY_MS = 1500L
