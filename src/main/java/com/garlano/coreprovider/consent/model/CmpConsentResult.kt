/*
 * Bundles a consent outcome: the ads mode, the TC string and decoded additional consent, with
 * personalized ads allowed only in PERSONALIZED mode.
 */
package com.garlano.coreprovider.consent.model

import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsent

class CmpConsentResult(
        val adsMode: AdsMode,
        val tcString: String,
        val additionalConsent: TcfGoogleAdditionalConsent
) {
    val allowPersonalizedAds: Boolean
        get() = when (adsMode) {
            AdsMode.PERSONALIZED -> true
            else -> false
        }
}
