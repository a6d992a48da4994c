/*
 * Contract for the analytics backend: the user's four consent choices, named events with optional
 * arguments, and string user properties.
 */
package com.garlano.coreprovider.analytics

import android.os.Bundle

interface AnalyticsService {
    fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean,
    )

    fun logEvent(eventName: String, arguments: Bundle?)

    fun setUserProperty(userProperty: String, value: String)
}
