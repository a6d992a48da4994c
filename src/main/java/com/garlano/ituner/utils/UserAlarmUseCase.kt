package com.garlano.ituner.utils

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * What the alarm needs from the system: notifications, and exact alarms (a permission from Android 12).
 */
object UserAlarmUseCase {

    fun hasAlarmAndNotificationPermissions(context: Context): Boolean =
        hasNotificationsEnabled(context) && canSetExactAlarmsOrTimers(context)

    fun hasNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Before Android 12, exact alarms need no grant. If no AlarmManager is returned, that counts
     * as not allowed.
     */
    fun canSetExactAlarmsOrTimers(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    /**
     * Opens the system screen where the user allows the package's exact alarms.
     */
    fun requestExactAlarmPermission(activity: Activity, packageName: String) {
        // The settings action exists only from Android 12. Earlier versions do nothing here, since
        // exact alarms are already allowed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))
            )
        }
    }
}
