/*
 * Sends analytics events, user properties and consent state to Firebase Analytics through one
 * instance taken from the application context. Construction immediately tags the user with a
 * device platform property, and each consent update turns four booleans into Firebase consent
 * statuses and applies them together.
 */
package com.garlano.coreprovider.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.ConsentBuilder
import com.google.firebase.analytics.FirebaseAnalytics

internal class FirebaseAnalyticsService(val applicationContext: Context) : AnalyticsService {

    private val firebase = FirebaseAnalytics.getInstance(applicationContext)

    /**
     * Runs once per service object, so every new instance sets DEVICE_PLATFORM to google again.
     */
    init {
        setUserProperty("DEVICE_PLATFORM", "google")
    }

    override fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean,
    ) {
        // All four consent types are set on each call, so one update replaces the previous granted
        // or denied state for every one of them.
        val consentMap = ConsentBuilder().apply {
            analyticsStorage = analyticsStorageAccepted.toConsentStatus()
            adStorage = adStorageAccepted.toConsentStatus()
            adUserData = adUserDataAccepted.toConsentStatus()
            adPersonalization = adPersonalizationAccepted.toConsentStatus()
        }.asMap()
        firebase.setConsent(consentMap)
    }

    override fun logEvent(eventName: String, arguments: Bundle?) {
        firebase.logEvent(eventName, arguments)
    }

    override fun setUserProperty(userProperty: String, value: String) {
        firebase.setUserProperty(userProperty, value)
    }

    /**
     * true maps to GRANTED and false to DENIED; there is no unset state.
     */
    private fun Boolean.toConsentStatus(): FirebaseAnalytics.ConsentStatus {
        return if (this)
            FirebaseAnalytics.ConsentStatus.GRANTED
        else
            FirebaseAnalytics.ConsentStatus.DENIED
    }
}
