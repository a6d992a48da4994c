/*
 * Tracks how long playback runs while the app is in the background, as an immutable value where
 * each play or app-visibility event returns a new instance. Time accrues only while both playing
 * and backgrounded. At that point countStarted holds the moment counting began. When either
 * condition ends, the span up to that event is added to totalMs and countStarted is cleared.
 * Callers must keep the returned instance, because the receiver never changes.
 */
package com.garlano.gamesapi.repository.model

import java.time.Duration
import java.time.Instant

/**
 * Accumulates the time spent playing while the app is in the background.
 * [countStarted] is set only while both playing and backgrounded.
 */
class PlaybackBackgroundTime private constructor(
    private val totalMs: Long,
    private val isPlaying: Boolean,
    private val isBackgrounded: Boolean,
    private val countStarted: Instant?
) {

    fun totalMs(): Long = totalMs

    fun isCounting(): Boolean = isPlaying && isBackgrounded

    /**
     * Starting playback begins a new session: totalMs is reset to 0 rather than carried over.
     * Counting starts immediately only if the app is already backgrounded.
     */
    fun onPlayStarted(timeNow: Instant): PlaybackBackgroundTime {
        return PlaybackBackgroundTime(
            totalMs = 0L,
            isPlaying = true,
            isBackgrounded,
            countStarted = if (isBackgrounded) timeNow else null
        )
    }

    fun onPlayStopped(timeNow: Instant): PlaybackBackgroundTime {
        // countStarted is null unless counting, so stopping while foregrounded adds nothing.
        // Otherwise, the span from countStarted to timeNow given by deltaTime is added in
        // milliseconds.
        val duration = countStarted?.let { deltaTime(it, timeNow) } ?: Duration.ZERO
        return PlaybackBackgroundTime(
            totalMs = totalMs + duration.toMillis(),
            isPlaying = false,
            isBackgrounded,
            countStarted = null
        )
    }

    fun onAppForegrounded(timeNow: Instant): PlaybackBackgroundTime {
        // Like onPlayStopped, but playback state is kept and only the background flag clears.
        // Example: backgrounded at 10s while playing and foregrounded at 25s adds 15000 to
        // totalMs.
        val duration = countStarted?.let { deltaTime(it, timeNow) } ?: Duration.ZERO
        return PlaybackBackgroundTime(
            totalMs = totalMs + duration.toMillis(),
            isPlaying, isBackgrounded = false,
            countStarted = null
        )
    }

    /**
     * Counting restarts from timeNow only when playing. totalMs is carried over unchanged.
     */
    fun onAppBackgrounded(timeNow: Instant): PlaybackBackgroundTime {
        return PlaybackBackgroundTime(
            totalMs, isPlaying, isBackgrounded = true,
            countStarted = if (isPlaying) timeNow else null
        )
    }

    /**
     * Clears the total and playback state but keeps the background flag, so a later onPlayStarted
     * counts correctly if still backgrounded.
     */
    fun resetPlaying(): PlaybackBackgroundTime {
        return PlaybackBackgroundTime(totalMs = 0, isPlaying = false, isBackgrounded, countStarted = null)
    }

    /**
     * Value equality over all four fields, matching hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        return if (other == null) false
        else if (other === this) true
        else other is PlaybackBackgroundTime
                && other.totalMs == totalMs
                && other.isPlaying == isPlaying
                && other.isBackgrounded == isBackgrounded
                && other.countStarted == countStarted
    }

    /**
     * Combines the same four fields with the usual 31-multiplier scheme; a null countStarted
     * contributes 0.
     */
    override fun hashCode(): Int {
        var result = totalMs.hashCode()
        result = 31 * result + isPlaying.hashCode()
        result = 31 * result + isBackgrounded.hashCode()
        result = 31 * result + (countStarted?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Time(totalMs=$totalMs, playing=$isPlaying, background=$isBackgrounded, started=$countStarted)"
    }

    companion object {
        /**
         * Shared starting value: nothing accrued, not playing, foregrounded.
         */
        @JvmStatic
        val ZERO = PlaybackBackgroundTime(
            totalMs = 0L, isPlaying = false, isBackgrounded = false, countStarted = null
        )
    }
}
