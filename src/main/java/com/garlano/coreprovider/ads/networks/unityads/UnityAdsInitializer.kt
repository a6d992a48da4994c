/*
 * Writes the user's consent to Unity Ads through a MetaData object under the gdpr.consent key,
 * taking it either from Google Additional Consent or from a plain legacy flag.
 */
package com.garlano.coreprovider.ads.networks.unityads

import android.content.Context
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsent
import com.unity3d.ads.metadata.MetaData

object UnityAdsInitializer {

    private const val GOOGLE_AC_PROVIDER_ID : String = "3234"

    fun changeGdprConsent(context: Context, additionalConsent : TcfGoogleAdditionalConsent) {
        // Consent is true only if the additional-consent data lists this provider id as consented;
        // the MetaData value reaches the SDK once commit runs.
        val consentGiven = additionalConsent.hasUserConsented(GOOGLE_AC_PROVIDER_ID)
        MetaData(context).let {
            it["gdpr.consent"] = consentGiven
            it.commit()
        }
    }

    fun changeLegacyConsent(context: Context, allowPersonalized: Boolean) {
        MetaData(context).let {
            it["gdpr.consent"] = allowPersonalized
            it.commit()
        }
    }

}
