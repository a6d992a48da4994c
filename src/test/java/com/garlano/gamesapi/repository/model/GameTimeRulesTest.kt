package com.garlano.gamesapi.repository.model

import com.garlano.gamesapi.api.auth.ApiAuthUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/**
 * The time model that the games progress rests on, and the signing of the backend's tokens.
 */
@RunWith(RobolectricTestRunner::class)
class GameTimeRulesTest {

    /**
     * A fixed instant keeps every duration independent of the real clock.
     */
    private val t0 = Instant.parse("2026-01-01T10:00:00Z")
    private fun at(seconds: Long): Instant = t0.plusSeconds(seconds)

    @Test
    fun totalPlayTimeIsFixedOnStopAndNeverNegative() {
        val started = PlaybackTotalTime.ZERO.onPlayStarted(t0)
        val finished = started.onPlayStopped(t0.plusMillis(2500))
        // Started at 0 and stopped 2.5 s later: 2500 ms.
        assertEquals(2500L, finished.totalMs())
        // A second stop changes nothing, so the total stays fixed.
        assertEquals(finished, finished.onPlayStopped(at(60)))
        // A stop 1 s before the start gives zero, not -1000 ms.
        assertEquals(PlaybackTotalTime.ZERO, started.onPlayStopped(at(-1)))
    }

    @Test
    fun backgroundTimeCountsOnlyWhilePlayingInBackground() {
        // Playing, then backgrounded for 5 s, then foregrounded: 5 s.
        val played = PlaybackBackgroundTime.ZERO.onPlayStarted(t0)
            .onAppBackgrounded(at(10)).onAppForegrounded(at(15))
        assertEquals(5000L, played.totalMs())
        // Backgrounded first: the count starts with the play and ends with it.
        val late = PlaybackBackgroundTime.ZERO.onAppBackgrounded(t0)
            .onPlayStarted(at(3)).onPlayStopped(at(7))
        // Counted from the play start at 3 s to its stop at 7 s: 4000 ms.
        assertEquals(4000L, late.totalMs())
        assertFalse(late.isCounting())
        // Not playing: backgrounding counts nothing; a clock that ran back adds nothing.
        assertEquals(0L, PlaybackBackgroundTime.ZERO.onAppBackgrounded(t0).onAppForegrounded(at(9)).totalMs())
        // A stop at 1 s after a start at 5 s would be -4000 ms. It adds 0 instead.
        assertEquals(0L, PlaybackBackgroundTime.ZERO.onAppBackgrounded(t0).onPlayStarted(at(5)).onPlayStopped(at(1)).totalMs())
    }

    @Test
    fun foregroundTimeSurvivesResetWhileRunning() {
        val running = ForegroundSessionTime.UNDEFINED.start(t0)
        assertEquals(3000L, running.stop(at(3)).totalMs)
        // A repeated stop does not extend the total.
        assertEquals(3000L, running.stop(at(3)).stop(at(10)).totalMs)
        // The reset while running drops the earlier 3000 ms, but the running span from 5 s to 9 s
        // is kept: 4000 ms.
        assertEquals(4000L, running.stop(at(3)).start(at(5)).resetTotal().stop(at(9)).totalMs)
    }

    @Test
    fun progressKeepsDurationsApartFromInteractions() {
        val progress = GameProgress.ZERO().onBackgroundChanged(t0, false)
            .copy(interstitialsDisplayed = 2, searchedTerms = setOf("jazz"))
        assertTrue(progress.hasPendingInteractions())
        val started = progress.onPlayStarted(at(2), true)
        // The foreground session runs from t0, when the app came to the front, to the play at 2 s.
        assertEquals(2000L, started.foregroundSessionTime.stop(at(2)).totalMs)
        val cleared = started.resetInteractions()
        assertFalse(cleared.hasPendingInteractions())
        assertEquals(started.playTotalTime, cleared.playTotalTime)
        // A failed start closes the running play instead of starting one.
        val ended = started.onPlayStarted(at(5), false)
        // The play ran from 2 s to 5 s: 3000 ms.
        assertEquals(3000L, ended.playTotalTime.totalMs())
        // Played 4 s, 3 of them with the app in the background.
        val back = GameProgress.ZERO().onPlayStarted(t0, true).onBackgroundChanged(at(1), true).onPlayEnded(at(4))
        assertEquals(4000L, back.playTotalTime.totalMs())
        assertEquals(3000L, back.playBackgroundTime.totalMs())
        // Being in the background is no interaction.
        assertFalse(back.hasPendingInteractions())
    }

    @Test
    fun tokensAreBase64OfTheHexHmac() {
        // Pinned values: any change to the signing inputs, their order or the prefix changes both
        // tokens.
        assertEquals(
            "AG_V1 NTY4NjI2NDkyMDdkOWVlNDM2ZDQ3MTcxZTE4Mzk3NzJjODkxYWQ4ZQ==",
            ApiAuthUtils.computeDeviceToken("key-1", "iid-1")
        )
        assertEquals(
            "AG_V1 NjY2ZjczMDgzODA0ODlhZTdiZjZlYjJmZDRhNTVkMWQyNjJiM2JlYg==",
            ApiAuthUtils.computeSessionToken("key-1", "iid-1", "sid-1")
        )
    }
}
