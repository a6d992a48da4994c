/*
 * Models total playback time as three states: not started (ZERO), running since an instant
 * (Started), or a completed length in ms (Finished). onPlayStarted always moves to Started.
 * onPlayStopped turns Started into Finished using the private deltaTime helper, and totalMs
 * reports 0 until a Finished value exists.
 */
package com.garlano.gamesapi.repository.model

import java.time.Duration
import java.time.Instant

sealed interface PlaybackTotalTime {
    object ZERO : PlaybackTotalTime {
        override fun toString(): String = "ZERO"
    }

    data class Started(val started: Instant) : PlaybackTotalTime {
        override fun toString(): String = "Started($started)"
    }

    data class Finished(val totalMs: Long) : PlaybackTotalTime {
        override fun toString(): String = "Finished($totalMs)"
    }

    fun onPlayStarted(timeNow: Instant): Started = Started(timeNow)

    /**
     * Stopping is a no-op for ZERO and Finished; only a running Started value is converted.
     */
    fun onPlayStopped(timeNow: Instant): PlaybackTotalTime {
        return when (this) {
            ZERO -> ZERO
            is Started -> deltaTime(this, timeNow)
            is Finished -> this
        }
    }

    fun totalMs(): Long {
        return when (this) {
            ZERO -> 0L
            is Started -> 0L
            is Finished -> this.totalMs
        }
    }
}

/**
 * A stop time earlier than the start (for example, after a clock change) yields ZERO instead of a
 * negative Finished duration.
 */
private fun deltaTime(started: PlaybackTotalTime.Started, timeNow: Instant): PlaybackTotalTime {
    val deltaTime = Duration.between(started.started, timeNow)
    return if (deltaTime.isNegative) {
        PlaybackTotalTime.ZERO
    } else {
        PlaybackTotalTime.Finished(deltaTime.toMillis())
    }
}
