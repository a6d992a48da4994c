// Stand-in for the Tappx SDK (an ad network the registry does not serve): its privacy manager keeps
// what the app hands it.
package com.tappx.sdk.android

import android.content.Context

class TappxPrivacyManager {
    var autoPrivacyDisclaimerEnabled = true
        private set
    var personalInfoConsent: Boolean? = null
        private set
    var gdprConsent: String? = null
        private set

    fun setAutoPrivacyDisclaimerEnabled(enabled: Boolean) {
        autoPrivacyDisclaimerEnabled = enabled
    }

    fun grantPersonalInfoConsent() {
        personalInfoConsent = true
    }

    fun denyPersonalInfoConsent() {
        personalInfoConsent = false
    }

    fun setGDPRConsent(consent: String) {
        gdprConsent = consent
    }
}

object Tappx {
    private val privacyManager = TappxPrivacyManager()

    @JvmStatic
    fun getPrivacyManager(context: Context): TappxPrivacyManager = privacyManager
}
