package com.garlano.coreprovider.consent.listeners

import com.garlano.coreprovider.consent.model.CmpConsentResult

interface AdsConsentListener {
    /**
     * The user answered the CMP form.
     */
    fun onCmpConsentChanged(triggeredByUser: Boolean, result: CmpConsentResult)

    /**
     * A user outside the consent region changed the personalized ads choice.
     */
    fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean)

    /**
     * Empty default, so implementers override it only when they track the popup.
     */
    fun onCmpPopupDisplayed(triggeredByUser: Boolean) {}
}
