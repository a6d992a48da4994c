/*
 * Sets and clears one wake-up alarm that ends playback. start and cancel build the same broadcast
 * PendingIntent, and when it fires SleepTimerReceiver zeroes the stored start time and sends stop
 * through MediaServiceCommand.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.garlano.ituner.utils.UserAlarmUseCase
import com.tordato.countryradios.preference.MediaServiceCommand

/**
 * The sleep timer that SleepTimerPreference starts: playback stops at its end time.
 */
object SleepTimerScheduler {

    fun start(context: Context, endTimeMs: Long) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // Without exact-alarm permission the inexact call is used, so the stop may come some time
        // after endTimeMs.
        if (UserAlarmUseCase.canSetExactAlarmsOrTimers(context)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTimeMs, operation(context))
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTimeMs, operation(context))
        }
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(operation(context))
    }

    /**
     * The request code and intent are the same on every call, so cancel matches the PendingIntent
     * that start set.
     */
    private fun operation(context: Context) = PendingIntent.getBroadcast(
        context, 0, Intent(context, SleepTimerReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
    )
}

/**
 * The sleep timer ended: playback stops and the timer is no longer running.
 */
class SleepTimerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit {
            // Zero marks that no timer is running.
            putLong(context.getString(KEY_SLEEP_TIMER_STARTED_TIMESTAMP), 0)
        }
        MediaServiceCommand.send(context) { it.stop() }
    }
}
