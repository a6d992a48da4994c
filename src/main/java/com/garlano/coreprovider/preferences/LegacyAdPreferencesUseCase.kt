/*
 * Reads and writes an older personalized-ads consent flag kept under a fixed key in the default
 * SharedPreferences.
 */
package com.garlano.coreprovider.preferences

import android.app.Application
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class LegacyAdPreferencesUseCase(application: Application) {
    private val settings: SharedPreferences?
    private val consentKey: String = "pref_other_consent_personalized_ads"

    /**
     * Tells whether the flag was ever written, which legacyHasConsentedPersonalizedAds cannot show
     * because it defaults to true.
     */
    fun userDataExists(): Boolean = when (settings) {
        null -> false
        else -> settings.contains(consentKey)
    }

    fun legacyHasConsentedPersonalizedAds(): Boolean = when (settings) {
        // Consent is taken as true both when settings is null and when the key is absent.
        null -> true
        else -> settings.getBoolean(consentKey, true)
    }

    fun setLegacyConsentedPersonalizedAds(newValue: Boolean) {
        if (settings != null) {
            val edit = settings.edit()
            edit.putBoolean(consentKey, newValue)
            edit.apply()
        }
    }

    init {
        settings = PreferenceManager.getDefaultSharedPreferences(application)
    }
}
