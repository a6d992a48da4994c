/*
 * Maps the user's personalized-ads choice to Mintegral's consent status through the SDK singleton,
 * sending 1 when allowed and 0 when refused; the GDPR and legacy paths send it the same way, and
 * init does no work.
 */
package com.garlano.coreprovider.ads.networks.mintegral

import android.app.Application
import com.mbridge.msdk.out.MBridgeSDKFactory

object MintegralInitializer {

    fun init() {
        //nothing to do
    }

    fun updateGdprConsent(application: Application, allowPersonalizedAds: Boolean) {
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(
            application,
            if (allowPersonalizedAds) 1 else 0
        )
    }

    fun updateLegacyConsent(application: Application, allowPersonalized: Boolean) {
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(
            application,
            if (allowPersonalized) 1 else 0
        )
    }
}
