package com.garlano.gamesapi.repository

import com.garlano.gamesapi.model.GameBottomMenuType
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.model.GameTopTabType

/**
 * What the app reports to the games backend: the app's lifecycle, its interactions and its plays.
 */
interface GamesRepository2 {
    /**
     * Lifecycle calls suspend; call them from a coroutine as the app is created, shown and hidden.
     */
    suspend fun onAppCreated()

    suspend fun onAppForegrounded()

    suspend fun onAppBackgrounded()

    /**
     * Not suspend: callable outside a coroutine, unlike the lifecycle and play calls.
     */
    fun registerInterstitial()

    fun registerTopTabClick(type: GameTopTabType)

    fun registerBottomMenuClick(type: GameBottomMenuType)

    fun registerSearch(query: String)

    /**
     * Returns the item to pass to registerPlayEnded, or null when the play did not start.
     */
    suspend fun registerPlayStarted(
        playableId: Long,
        type: GamePlayableType,
        success: Boolean,
        isFavorite: Boolean
    ): GamesStartedItem?

    suspend fun registerPlayEnded(item: GamesStartedItem, fromError: Boolean)
}
