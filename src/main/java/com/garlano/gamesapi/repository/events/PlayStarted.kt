/*
 * Play start; only when success is true can a server id be kept.
 */
package com.garlano.gamesapi.repository.events

import com.garlano.gamesapi.repository.GamesStartedItem

data class PlayStarted(
    val startedItem: GamesStartedItem,
    val success: Boolean,
    val isFavorite: Boolean
): GameEvents
