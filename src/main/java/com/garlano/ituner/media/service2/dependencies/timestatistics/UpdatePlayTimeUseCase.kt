package com.garlano.ituner.media.service2.dependencies.timestatistics

/**
 * Counts the time the player plays into the app's play-time statistics.
 */
interface UpdatePlayTimeUseCase {
    /** Marks the moment playing started. */
    fun startTracking()

    /** Adds the time since startTracking to the total and session play times. */
    fun stopAndSync()

    /** Forgets a started interval without counting it. */
    fun reset()
}
