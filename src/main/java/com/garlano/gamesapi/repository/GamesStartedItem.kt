/*
 * Identifies one play start; value equality makes it the server-id map key.
 */
package com.garlano.gamesapi.repository

import com.garlano.gamesapi.model.GamePlayableType
import java.time.Instant

data class GamesStartedItem(
    val type: GamePlayableType,
    val playableId: Long,
    val time: Instant
)
