/*
 * Keeps ad-pacing and launch data in the app's default SharedPreferences: the interstitial and
 * app-open dismiss times, a zapping click count, the first launch time and an analytics LTV value.
 * Most keys come from string resources, so each access resolves its key through Resources. Most
 * accessors fall back to -1 or 0 when settings is null, but analyticsLtv and setAnalyticsLtv use
 * !! instead. Writes go through apply, so reads right after them see the new value in memory while
 * the disk write happens in the background.
 */
package com.garlano.coreprovider.preferences

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.preference.PreferenceManager
import com.garlano.coreprovider.ads.R

open class AdPreferencesUseCase(applicationContext: Context) {
    private val resources: Resources = applicationContext.resources
    /**
     * Assigned once in init. Every accessor either checks it for null or asserts it non-null.
     */
    private val settings: SharedPreferences?

    fun resetInterstitialRules(clickCount: Int) {
        if (settings != null) {
            // Both values go into one editor, so a single apply writes the cleared timestamp and
            // the new click count together.
            val editor = settings.edit()
            editor.putLong(resources.getString(R.string.pref_key_other_last_interstitial_dismissed), UNASSIGNED_TIMESTAMP)
            editor.putInt(resources.getString(R.string.pref_key_other_zapping_click_count), clickCount)
            editor.apply()
        }
    }

    /**
     * @return Last interstitial dismiss timestamp in milliseconds or [UNASSIGNED_TIMESTAMP]
     */
    val timestampForLastInterstitialDismissed: Long
        get() = if (settings != null) {
            // Returns UNASSIGNED_TIMESTAMP until a dismiss is recorded, and again after
            // resetInterstitialRules.
            settings.getLong(resources.getString(R.string.pref_key_other_last_interstitial_dismissed), UNASSIGNED_TIMESTAMP)
        } else UNASSIGNED_TIMESTAMP

    /**
     * @param timestampMillis in milliseconds
     */
    fun setTimestampForLastInterstitialDismissed(timestampMillis: Long) {
        if (settings != null) {
            val edit = settings.edit()
            edit.putLong(resources.getString(R.string.pref_key_other_last_interstitial_dismissed), timestampMillis)
            edit.apply()
        }
    }

    /**
     * @return Last app open ad dismiss timestamp in milliseconds or [UNASSIGNED_TIMESTAMP]
     */
    val timestampForLastAppOpenDismissed: Long
        get() = if (settings != null) {
            settings.getLong(resources.getString(R.string.pref_key_other_last_app_open_dismissed), UNASSIGNED_TIMESTAMP)
        } else UNASSIGNED_TIMESTAMP

    /**
     * @param timestampMillis in milliseconds
     */
    fun setTimestampForLastAppOpenDismissed(timestampMillis: Long) {
        if (settings != null) {
            val edit = settings.edit()
            edit.putLong(resources.getString(R.string.pref_key_other_last_app_open_dismissed), timestampMillis)
            edit.apply()
        }
    }

    /**
     * Reads 0 when never written or when settings is null, and the setter does nothing without
     * settings.
     */
    var zappingClickCount: Int
        get() = if (settings != null) {
            settings.getInt(resources.getString(R.string.pref_key_other_zapping_click_count), 0)
        } else 0
        set(clickCount) {
            if (settings != null) {
                val edit = settings.edit()
                edit.putInt(resources.getString(R.string.pref_key_other_zapping_click_count), clickCount)
                edit.apply()
            }
        }

    /**
     * Get first app launch timestamp
     *
     * @return stored timestamp or -1 when unset
     */
    val firstLaunchTimestamp: Long
        get() = if (settings != null) {
            // The fallback -1 equals UNASSIGNED_TIMESTAMP.
            settings.getLong(resources.getString(R.string.pref_key_first_launch_time), -1L)
        } else -1L

    /**
     * Records now as the first launch, unless a first launch was already recorded.
     */
    fun registerFirstLaunch() {
        val key = resources.getString(R.string.pref_key_first_launch_time)
        // The contains check makes this write-once, so later calls leave the first recorded time
        // in place.
        if (settings != null && !settings.contains(key)) {
            // Records wall-clock time in milliseconds.
            settings.edit().putLong(key, System.currentTimeMillis()).apply()
        }
    }

    /**
     * Reads the value stored by setAnalyticsLtv (microsUSD), defaulting to 0, and throws
     * NullPointerException if settings is null.
     */
    val analyticsLtv: Long
        get() = settings!!.getLong(KEY_ANALYTICS_LTV, 0L)

    fun setAnalyticsLtv(microsUSD: Long) {
        val editor = settings!!.edit()
        editor.putLong(KEY_ANALYTICS_LTV, microsUSD)
        editor.apply()
    }

    companion object {
        /**
         * A literal key, unlike the resource-based keys used elsewhere in this class.
         */
        private const val KEY_ANALYTICS_LTV = "appgen.ads.analytics_ltv_usd"
        const val UNASSIGNED_TIMESTAMP = -1L
    }

    init {
        // Runs after the resources initializer, so both properties are set before any method can
        // use them.
        settings = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    }
}
