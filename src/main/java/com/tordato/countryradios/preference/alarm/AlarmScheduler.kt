package com.tordato.countryradios.preference.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.garlano.ituner.preference.TimePreference
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.utils.UserAlarmUseCase
import com.tordato.countryradios.R
import com.tordato.countryradios.preference.MediaServiceCommand
import java.util.Calendar

/**
 * The alarm that AlarmPreference stores: while it is on, an exact alarm is set for the next chosen
 * weekday at the chosen time; off, it is cancelled.
 */
object AlarmScheduler {

    fun schedule(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // Request code 0 with this Intent names the one alarm, so setting and cancelling use the
        // same PendingIntent.
        val operation = PendingIntent.getBroadcast(
            context, 0, Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val next = if (prefs.getBoolean(context.getString(R.string.pref_key_alarm), false)) {
            nextAlarm(
                prefs.getString(context.getString(KEY_ALARM_TIME), "08:00")!!,
                prefs.getStringSet(context.getString(R.string.pref_key_alarm_days), null).orEmpty(),
                Calendar.getInstance()
            )
        } else null

        // Without exact-alarm permission the alarm is cancelled, not set inexactly.
        if (next == null || !UserAlarmUseCase.canSetExactAlarmsOrTimers(context)) {
            alarmManager.cancel(operation)
        } else {
            // RTC_WAKEUP with AllowWhileIdle, so the alarm fires at its time even while the device
            // is idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, operation)
        }
    }

    /**
     * The first moment after now on one of the weekdays (Calendar day numbers, "1" is Sunday) at the
     * time ("H:M"); null when no weekday is chosen.
     */
    fun nextAlarm(time: String, weekdays: Set<String>, now: Calendar): Long? {
        // Days 0 to 7 cover eight days, so when today's time has passed the same weekday is found
        // a week on. For example, if now is Monday 09:00, time is "08:00" and weekdays is {"2"},
        // day 0 is before now and day 7 gives next Monday 08:00.
        for (day in 0..7) {
            val moment = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, day)
                set(Calendar.HOUR_OF_DAY, TimePreference.getHour(time))
                set(Calendar.MINUTE, TimePreference.getMinute(time))
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Weekdays are stored as text, so the day number is compared as its string.
            if (moment.after(now) && moment.get(Calendar.DAY_OF_WEEK).toString() in weekdays) {
                return moment.timeInMillis
            }
        }
        return null
    }
}

/**
 * The alarm fired: it is set for its next moment, and the last station played plays.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Rescheduled first, so the next alarm is set even when no recent station exists to play.
        AlarmScheduler.schedule(context)
        val station = UserContentRepository().getRecentRadios(1).firstOrNull()?.selectable ?: return
        MediaServiceCommand.send(context) { it.playFromMediaId(station.mediaID, null) }
    }
}
