package com.garlano.gamesapi.repository.model

import java.time.Duration
import java.time.Instant

/**
 * The time from started to timeNow; ZERO when the clock ran backwards.
 */
internal fun deltaTime(started: Instant, timeNow: Instant): Duration {
    val duration = Duration.between(started, timeNow)
    // Started at 12:00:05, now 12:00:00: minus five seconds, so ZERO.
    return if (duration.isNegative) Duration.ZERO else duration
}
