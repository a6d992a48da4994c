/*
 * Holds play timing and UI interaction counters, with event methods that each return an updated
 * copy. Play and background events pass the timestamp to the playback trackers and the foreground
 * tracker. Reset methods clear either the interaction group or the play durations.
 * hasPendingInteractions ignores all timing so that only the counters, interstitials and search
 * terms decide the result.
 */
package com.garlano.gamesapi.repository.model

import java.time.Instant

data class GameProgress(
    val isBackgrounded: Boolean,
    val playTotalTime: PlaybackTotalTime,
    val playBackgroundTime: PlaybackBackgroundTime,
    val foregroundSessionTime: ForegroundSessionTime,
    val interstitialsDisplayed: Int,
    val searchedTerms: Set<String>,
    var topStationsClicks: Int,
    var topRecentsClicks: Int,
    var topFavoritesClicks: Int,
    var topNearMeClicks: Int,
    var topCustomTabsClicks: Int,
    var bottomHomeClicks: Int,
    var bottomStationsClicks: Int,
    var bottomNationalsClicks: Int,
    var bottomRegionalsClicks: Int,
    var bottomFavoritesClicks: Int,
    var bottomPodcastsClicks: Int,
    var bottomPreferencesClicks: Int
) {
    fun onPlayStarted(timestamp: Instant, playSuccess: Boolean): GameProgress {
        // A failed play is passed to both playback trackers as a stop at the same timestamp, so
        // they do not start a span that never played.
        val newPlayTotalTime = if (playSuccess) {   // play success
            this.playTotalTime.onPlayStarted(timestamp)
        } else {
        // Play didn't really start
            this.playTotalTime.onPlayStopped(timestamp)
        }
        // The same as with total time
        val newBackgroundedPlayTotalTime = if (playSuccess){
            this.playBackgroundTime.onPlayStarted(timestamp)
        } else {
            this.playBackgroundTime.onPlayStopped(timestamp)
        }
        // Stopping and then starting banks the time up to timestamp before a new count begins. For
        // example, if deltaTime gives 500 ms, a total of 1000 becomes 1500 and counting restarts
        // at timestamp. While backgrounded, the tracker stays stopped.
        val pausedForegroundSessionTime = this.foregroundSessionTime.stop(timestamp)
        val playingForegroundSessionTime =
            if (!isBackgrounded) pausedForegroundSessionTime.start(timestamp)
            else pausedForegroundSessionTime
        return this.copy(
            playTotalTime = newPlayTotalTime,
            foregroundSessionTime = playingForegroundSessionTime,
            playBackgroundTime = newBackgroundedPlayTotalTime)
    }

    /**
     * Only the playback trackers change here, and the foreground count and isBackgrounded keep
     * running as they are.
     */
    fun onPlayEnded(timestamp: Instant) : GameProgress {
        val newPlayTotalTime = this.playTotalTime.onPlayStopped(timestamp)
        val newBackgroundedPlayTotalTime = this.playBackgroundTime.onPlayStopped(timestamp)
        return this.copy(
            playTotalTime = newPlayTotalTime,
            playBackgroundTime = newBackgroundedPlayTotalTime
        )
    }

    fun onBackgroundChanged(timestamp: Instant, isBackgrounded: Boolean): GameProgress {
        val newBackgroundedTime = if (isBackgrounded) {
            this.playBackgroundTime.onAppBackgrounded(timestamp)
        } else {
            this.playBackgroundTime.onAppForegrounded(timestamp)
        }
        // Backgrounding banks the foreground span. Foregrounding starts a new count from
        // timestamp.
        val newForegroundTime = if (isBackgrounded) {
            this.foregroundSessionTime.stop(timestamp)
        } else {
            this.foregroundSessionTime.start(timestamp)
        }
        return this.copy(isBackgrounded = isBackgrounded, playBackgroundTime = newBackgroundedTime, foregroundSessionTime = newForegroundTime)
    }

    /**
     * Play timings, isBackgrounded and any running foreground start are kept, while all counters
     * and search terms return to empty.
     */
    fun resetInteractions(): GameProgress {
        return copy(
            foregroundSessionTime = foregroundSessionTime.resetTotal(),
            interstitialsDisplayed = 0,
            searchedTerms = setOf(),
            topStationsClicks = 0,
            topRecentsClicks = 0,
            topFavoritesClicks = 0,
            topNearMeClicks = 0,
            topCustomTabsClicks = 0,
            bottomHomeClicks = 0,
            bottomStationsClicks = 0,
            bottomNationalsClicks = 0,
            bottomRegionalsClicks = 0,
            bottomFavoritesClicks = 0,
            bottomPodcastsClicks = 0,
            bottomPreferencesClicks = 0
        )
    }

    /**
     * The total tracker is replaced outright, but the background tracker goes through resetPlaying
     * instead of being replaced.
     */
    fun resetPlayDurations(): GameProgress {
        return copy(
            playTotalTime = PlaybackTotalTime.ZERO,
            playBackgroundTime = playBackgroundTime.resetPlaying()
        )
    }

    fun hasPendingInteractions(): Boolean {
        val zeroFields = ZERO()
        // The timing fields and isBackgrounded are overwritten with ZERO's values, so data class
        // equality compares only the counters, interstitialsDisplayed and searchedTerms. For
        // example, bottomHomeClicks = 1 makes this true.
        return copy(
            isBackgrounded = zeroFields.isBackgrounded,
            playTotalTime = zeroFields.playTotalTime,
            playBackgroundTime = zeroFields.playBackgroundTime,
            foregroundSessionTime = zeroFields.foregroundSessionTime
        ) != zeroFields
    }

    companion object {
        /**
         * A function rather than a shared value, so each call yields a new instance whose var
         * counters can be changed without affecting others.
         */
        fun ZERO() = GameProgress(
            false,
            PlaybackTotalTime.ZERO,
            PlaybackBackgroundTime.ZERO,
            ForegroundSessionTime.UNDEFINED,
            0, setOf(),
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        )
    }
}
