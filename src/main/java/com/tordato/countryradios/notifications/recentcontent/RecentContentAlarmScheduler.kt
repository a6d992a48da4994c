package com.tordato.countryradios.notifications.recentcontent

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import com.garlano.ituner.usecases.playables.suggestions.GetNotificationSuggestionsUseCase

/**
 * Schedules the suggestions notification: RecentContentAlarmReceiver posts it when the alarm goes off.
 */
object RecentContentAlarmScheduler {

    /**
     * A fixed request code with the same Intent means each call replaces or cancels the one
     * pending alarm.
     */
    private const val REQUEST_CODE = 1110

    /**
     * Sets the alarm NOTIF_WIDGET_ITEMS's schedule_delay seconds from now, in place of an earlier one, so the
     * notification comes that long after the app was last opened. A negative delay (the built-in setting)
     * cancels it.
     */
    fun scheduleSuggestedNotification(application: Application) {
        val alarmManager = application.getSystemService(AlarmManager::class.java) ?: return
        val operation = PendingIntent.getBroadcast(
            application,
            REQUEST_CODE,
            Intent(application, RecentContentAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val delaySeconds = GetNotificationSuggestionsUseCase.getSuggestionsParameters().scheduleDelaySeconds
        if (delaySeconds < 0) {
            alarmManager.cancel(operation)
            return
        }
        // RTC does not wake the device, so an alarm that falls due while it sleeps goes off at the
        // next wake. For example, a delay of 3600 gives now + 3,600,000 ms.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delaySeconds * 1000L, operation)
    }
}
