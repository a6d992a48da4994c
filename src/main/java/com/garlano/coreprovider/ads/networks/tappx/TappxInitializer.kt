/*
 * Drives Tappx's privacy manager: init turns off the SDK's own privacy disclaimer, and the two
 * update methods grant or deny personal-info consent based on either the GDPR result or the older
 * single flag.
 */
package com.garlano.coreprovider.ads.networks.tappx

import android.app.Application
import com.tappx.sdk.android.Tappx
import com.tappx.sdk.android.TappxPrivacyManager

object TappxInitializer {

    fun init(application: Application) {
        Tappx.getPrivacyManager(application)
            .setAutoPrivacyDisclaimerEnabled(false)
    }

    fun updateGdprConsent(
            application: Application,
            insideGdpr: Boolean,
            fullConsent: Boolean,
            tcString: String,
    ) {
        // Outside GDPR this call changes nothing, so whatever consent the manager already held
        // stays in place.
        if (insideGdpr) {
            val manager = Tappx.getPrivacyManager(application)
            if (fullConsent) {
                manager.grantPersonalInfoConsent()
                // The TC string is only handed over with full consent; on denial Tappx receives no
                // TC string at all.
                manager.setGDPRConsent(tcString)
            } else {
                manager.denyPersonalInfoConsent()
            }
        }
    }

    fun updateLegacyConsent(application: Application, allowPersonalized: Boolean) {
        val manager = Tappx.getPrivacyManager(application)
        if (allowPersonalized) {
            manager.grantPersonalInfoConsent()
        } else {
            manager.denyPersonalInfoConsent()
        }
    }

}
