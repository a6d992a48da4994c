/*
 * Hosts the alarm and sleep-timer preferences and reacts when their stored values change.
 * onCreatePreferences inflates the XML and registers this fragment as the click listener of both
 * custom preferences. Between onStart and onStop it also listens to shared-preference changes and
 * to a permissions-success broadcast. Clicks open dialogs in the child fragment manager, and timer
 * start and stop go to SleepTimerScheduler. A change to any alarm key either reschedules through
 * AlarmScheduler or, when the alarm is on but permissions are missing, asks for them; the
 * broadcast then schedules once they are granted.
 */
package com.tordato.countryradios.screens.preferences

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.garlano.ituner.preference.NumberPickerPreference
import com.garlano.ituner.utils.UserAlarmUseCase
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.R
import com.tordato.countryradios.preference.alarm.AlarmPreference
import com.tordato.countryradios.preference.alarm.AlarmScheduler
import com.tordato.countryradios.preference.alarm.AlarmTimeDialogFragment
import com.tordato.countryradios.preference.alarm.KEY_ALARM_TIME
import com.tordato.countryradios.preference.sleeptimer.SleepTimerDurationDialogFragment
import com.tordato.countryradios.preference.sleeptimer.SleepTimerPreference
import com.tordato.countryradios.preference.sleeptimer.SleepTimerPreferenceDialogFragment
import com.tordato.countryradios.preference.sleeptimer.SleepTimerScheduler
import com.tordato.countryradios.screens.permissions.RequestAlarmPermissionsDialog

/**
 * The preferences tab: the alarm and the sleep timer. It opens their dialogs, and sets or cancels the
 * alarm and the timer as their stored values change.
 */
class PreferencesFragment : PreferenceFragmentCompat(), AlarmPreference.PropertyClicked,
    SleepTimerPreference.PropertyClicked, SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var alarmPreference: AlarmPreference
    private lateinit var sleepTimerPreference: SleepTimerPreference

    /**
     * Registered only while started; on the permissions-success event it schedules the alarm that
     * onSharedPreferenceChanged held back while permissions were missing.
     */
    private val permissionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = AlarmScheduler.schedule(context)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        // Both lookups assume the keys exist in R.xml.preferences; a missing key makes the
        // non-null assertion throw while the screen is being built.
        alarmPreference = findPreference(getString(R.string.pref_key_alarm))!!
        alarmPreference.setTimeClickListener(this)
        sleepTimerPreference = findPreference(getString(R.string.pref_key_sleep_timer_duration))!!
        sleepTimerPreference.setPropertyClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Registrations here are undone in onStop in reverse order, so changes made while the
        // screen is stopped produce no callbacks.
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        EventsHelper.registerReceiver(requireContext(), permissionsReceiver, ALARM_PERMISSIONS_SUCCESS)
        // The timer may have ended while the screen was away.
        sleepTimerPreference.updatePlayPauseWidget()
    }

    override fun onStop() {
        EventsHelper.unregisterReceiver(requireContext(), permissionsReceiver)
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Only NumberPickerPreference entries get the sleep-timer dialog, tagged with the
        // preference key; every other dialog preference falls back to the default handling.
        if (preference is NumberPickerPreference) {
            SleepTimerPreferenceDialogFragment.newInstance(preference.key).also {
                // The target fragment is what links the dialog back to this fragment.
                @Suppress("DEPRECATION")
                it.setTargetFragment(this, 0)
            }.show(parentFragmentManager, preference.key)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onPropertyClicked(key: String) {
        // The dialog is seeded with the alarm's current time, and the preference key doubles as
        // the dialog's fragment tag.
        AlarmTimeDialogFragment.newInstance(key, alarmPreference.time).show(childFragmentManager, key)
    }

    override fun onDurationClicked(key: String, value: Int) {
        SleepTimerDurationDialogFragment.newInstance(key, value).show(childFragmentManager, key)
    }

    override fun onTimerStarted(startTimeMs: Long, endTimeMs: Long) {
        // Only the absolute end time reaches the scheduler.
        SleepTimerScheduler.start(requireContext(), endTimeMs)
    }

    override fun onTimerStopped() {
        SleepTimerScheduler.cancel(requireContext())
    }

    /**
     * Works in two passes: first refresh the widget for whichever key changed, then, for any of
     * the three alarm keys, decide between scheduling and asking for permissions. For example,
     * switching the alarm on without permissions shows the dialog, while changing the time of a
     * disabled alarm goes straight to AlarmScheduler.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        val context = requireContext()
        when (key) {
            getString(KEY_ALARM_TIME) -> alarmPreference.updateTimeWidget()
            getString(R.string.pref_key_sleep_timer_duration) -> sleepTimerPreference.updateDurationWidget()
            getString(R.string.pref_key_sleep_timer_started_timestamp) -> sleepTimerPreference.updatePlayPauseWidget()
        }
        if (key == getString(KEY_ALARM_TIME) || key == getString(R.string.pref_key_alarm) ||
            key == getString(R.string.pref_key_alarm_days)
        ) {
            if (alarmPreference.getAlarmEnabled() && !UserAlarmUseCase.hasAlarmAndNotificationPermissions(context)) {
                // showNow commits at once, so if another alarm key changes right after, this tag
                // lookup finds the open dialog and no second copy is added.
                if (childFragmentManager.findFragmentByTag(PERMISSIONS_DIALOG) == null) {
                    RequestAlarmPermissionsDialog().showNow(childFragmentManager, PERMISSIONS_DIALOG)
                }
            } else {
                // Reached when the alarm is off as well as when permissions are present, so every
                // alarm change passes its new state to AlarmScheduler.
                AlarmScheduler.schedule(context)
            }
        }
    }

    companion object {
        /**
         * Event name for the permissions broadcast received above; the sender must use the same
         * string.
         */
        const val ALARM_PERMISSIONS_SUCCESS = "com.garlano.ui.events.ALARM_PERMISSIONS_SUCCESS"
        private const val PERMISSIONS_DIALOG = "RequestAlarmPermissionsDialog"
    }
}
