/*
 * Ends a play at its time, with an error flag and the started item.
 */
package com.garlano.gamesapi.repository.events

import com.garlano.gamesapi.repository.GamesStartedItem
import java.time.Instant

data class PlayEnded(
    val time: Instant,
    val fromError: Boolean,
    val item: GamesStartedItem
): GameEvents
