/*
 * Measures one play interval in whole seconds between startTracking and stopAndSync and adds it to
 * the total and session play times held by the usage tracker. Analytics milestones are reported
 * when the total crosses 5 or 10 hours. Both timestamps are cleared after a counted interval, so a
 * second stopAndSync adds nothing.
 */
package com.garlano.ituner.media.service2.dependencies.timestatistics

import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.usagetracker.AppUsageTrackerModule
import com.garlano.ituner.utils.Utils

class UpdatePlayTimeUseCaseImpl(
    private val appUsageTrackerModule: AppUsageTrackerModule,
    private val analyticsManager: AnalyticsManager2,
) : UpdatePlayTimeUseCase {
    private var startedTimestamp: Long = 0
    private var stoppedTimestamp: Long = 0

    override fun startTracking() {
        startedTimestamp = Utils.getCurrentTimeInSeconds()
    }

    override fun stopAndSync() {
        stoppedTimestamp = Utils.getCurrentTimeInSeconds()
        sync()
    }

    override fun reset() {
        startedTimestamp = 0
        stoppedTimestamp = 0
    }

    private fun sync() {
        // Zero means unset. A start and stop within the same second give started >= stopped, so
        // that interval is dropped and the timestamps are not reset.
        if (startedTimestamp == 0L || stoppedTimestamp == 0L || startedTimestamp >= stoppedTimestamp) return

        // Example: start 1000 and stop 1090 give a delta of 90; a previous total of 17950 becomes
        // 18040.
        val deltaTime = stoppedTimestamp - startedTimestamp
        val previousTotalTime = appUsageTrackerModule.totalPlayTime
        val totalPlayTime = previousTotalTime + deltaTime
        val sessionPlayTime = appUsageTrackerModule.sessionPlayTime + deltaTime

        appUsageTrackerModule.setPlayTimes(totalPlayTime, sessionPlayTime)
        // Cleared before the analytics call, so a repeated stop cannot count the interval twice.
        reset()
        this.verifyAnalyticsGoals(previousTotalTime, totalPlayTime)
    }

    private fun verifyAnalyticsGoals(oldPlayedTime: Long, newPlayedTime: Long) {
        // With 17950 → 18040 the 18000 mark is crossed and listenedOver5Hours fires. Because of
        // the else, a single interval that crosses both marks reports only the 5 hour goal.
        if (oldPlayedTime < FIVE_HOURS_IN_SECONDS && newPlayedTime >= FIVE_HOURS_IN_SECONDS) {
            analyticsManager.listenedOver5Hours()
        } else if (oldPlayedTime < TEN_HOURS_IN_SECONDS && newPlayedTime >= TEN_HOURS_IN_SECONDS) {
            analyticsManager.listenedOver10Hours()
        }
    }

    companion object {
        /**
         * 18000 seconds; the ten hour mark is 36000.
         */
        const val FIVE_HOURS_IN_SECONDS = 5 * 60 * 60
        const val TEN_HOURS_IN_SECONDS = FIVE_HOURS_IN_SECONDS * 2
    }
}
