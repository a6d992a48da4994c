/*
 * Sends one-time goal events to Facebook app events. Each goal is reported at most once per
 * install, and a flag in the default shared preferences records that it has been sent. Every
 * method does nothing when the app ID or client token is empty. The checks run in GlobalScope
 * coroutines on the IO dispatcher, and the returned Job lets callers wait for them or cancel them.
 */
package com.tordato.countryradios.analytics.facebook

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.facebook.appevents.AppEventsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FacebookGoalEvents(
    application: Application,
    val facebookAppID: String,
    val clientToken: String,
) {
    /**
     * Both are created lazily on first use, which happens on an IO thread.
     */
    val logger: AppEventsLogger by lazy { AppEventsLogger.newLogger(application) }
    val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(application) }

    fun activateApp(application: Application) {
        if (!hasFacebookIds()) {
            return
        }
        // Activation runs off the calling thread; the call returns before it completes.
        GlobalScope.launch(Dispatchers.IO) {
            AppEventsLogger.activateApp(application)
        }
    }

    /**
     * Counts zappings persistently across launches and fires the event on the fourth one.
     */
    fun checkReachedFourZappings(): Job = GlobalScope.launch(Dispatchers.IO) {
        if (!hasFacebookIds()) {
            return@launch
        }
        // One zapping at a time reads and writes the counter, as they run on several IO threads.
        synchronized(this@FacebookGoalEvents) {
            val hasAlreadyReportedFourZappings =
                preferences.getBoolean(FACEBOOK_REPORTED_FOUR_ZAPPINGS_KEY, false)
            // Once the flag is set the counter is never incremented again.
            if (hasAlreadyReportedFourZappings) return@launch
            val newZappingCounter =
                preferences.getInt(FACEBOOK_ZAPPING_COUNTER_KEY, 0) + 1
            // Example: stored counter 3 gives 4, so the event is logged and the counter and flag
            // are saved in one edit.
            if (newZappingCounter >= 4) {
                // First time that the user reaches 4 zappings, report event to facebook
                logger.logEvent("USER_ZAPPED_4_RADIOS")

                // Set flags: hasAlreadyReportedFourZappings = true and save counter
                preferences.edit {
                    putInt(FACEBOOK_ZAPPING_COUNTER_KEY, newZappingCounter)
                    putBoolean(FACEBOOK_REPORTED_FOUR_ZAPPINGS_KEY, true)
                }
            } else {
                // Increase zapping counter
                preferences.edit {
                    putInt(FACEBOOK_ZAPPING_COUNTER_KEY, newZappingCounter)
                }
            }
        }
    }


    fun addedRadioToFavorites(): Job = GlobalScope.launch(Dispatchers.IO) {
        if (!hasFacebookIds()) {
            return@launch
        }
        // Returns early if the event was already sent, so later favorites are not reported.
        if (preferences.getBoolean(FACEBOOK_REPORTED_ADDED_TO_FAVORITES_KEY, false)) {
            return@launch
        }
        logger.logEvent("ADDED_TO_FAVORITES")
        preferences.edit {
            putBoolean(FACEBOOK_REPORTED_ADDED_TO_FAVORITES_KEY, true)
        }
    }

    fun checkLtvReachedTenCents(userLtvMicros: Long): Job = GlobalScope.launch(Dispatchers.IO) {
        if (!hasFacebookIds()) {
            return@launch
        }
        if (preferences.getBoolean(FACEBOOK_REPORTED_LTV_10_CENTS_KEY, false)) {
            return@launch
        }
        val ltvForEvent = 100000L
        // 100000 micros equals 0.1 currency unit; a value of 99999 logs nothing and leaves the
        // flag unset, so a later call can still report.
        if (userLtvMicros >= ltvForEvent) {
            // First time the LTV reaches 0.1 USD
            logger.logEvent("LTV_REACHED_10_CENTS_USD")
            preferences.edit {
                putBoolean(FACEBOOK_REPORTED_LTV_10_CENTS_KEY, true)
            }
        }
    }

    /**
     * Both values must be non-empty; either one empty turns every event method into a no-op.
     */
    fun hasFacebookIds() = facebookAppID.isNotEmpty() && clientToken.isNotEmpty()

    companion object {
        private const val FACEBOOK_REPORTED_FOUR_ZAPPINGS_KEY =
            "FACEBOOK_REPORTED_FOUR_ZAPPINGS"
        private const val FACEBOOK_ZAPPING_COUNTER_KEY = "FACEBOOK_ZAPPING_COUNTER"
        private const val FACEBOOK_REPORTED_ADDED_TO_FAVORITES_KEY =
            "FACEBOOK_REPORTED_ADDED_TO_FAVORITES"
        private const val FACEBOOK_REPORTED_LTV_10_CENTS_KEY =
            "FACEBOOK_REPORTED_LTV_10_CENTS"
    }
}
