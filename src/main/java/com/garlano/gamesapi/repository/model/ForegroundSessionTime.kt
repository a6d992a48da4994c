/*
 * Immutable millisecond total of foreground time plus an optional start instant for the count that
 * is running now. start and stop return new values instead of changing this one. stop adds the
 * span from the start to the given instant to totalMs and clears the start. Two values are equal
 * only when both the total and the start match.
 */
package com.garlano.gamesapi.repository.model

import java.time.Duration
import java.time.Instant

class ForegroundSessionTime private constructor(
    val totalMs: Long,
    val countStarted: Instant?
) {

    constructor(totalMs: Long) : this(totalMs, null)

    /**
     * Replaces any existing start without banking time already elapsed, so callers stop first when
     * they need that time kept.
     */
    fun start(timeNow: Instant) =
        ForegroundSessionTime(totalMs, timeNow)

    /**
     * Keeps the running start, so time counted after the reset still reaches the new total at the
     * next stop.
     */
    fun resetTotal() : ForegroundSessionTime =
        ForegroundSessionTime(0, countStarted)

    fun stop(timeNow: Instant): ForegroundSessionTime {
        // With no running count the added span is Duration.ZERO, so stopping an already stopped
        // value leaves totalMs unchanged.
        val durationMs = countStarted?.let { deltaTime(countStarted, timeNow) } ?: Duration.ZERO
        return ForegroundSessionTime(totalMs + durationMs.toMillis(), null)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other === this) return true
        if (other is ForegroundSessionTime)
            return other.totalMs == totalMs
                    && other.countStarted == countStarted

        return false
    }

    override fun hashCode(): Int {
        var result = totalMs.hashCode()
        result = 31 * result + (countStarted?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "ForegroundTime(totalMs=$totalMs, started=$countStarted)"

    companion object {
        @JvmStatic
        val UNDEFINED = ForegroundSessionTime(0, null)
    }
}
