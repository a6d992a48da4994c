package com.garlano.coreprovider.consent.listeners

interface PreloadConsentListener {
    /**
     * Empty default; only onRequestFinished must be implemented.
     */
    fun onRequestStarted() {}

    /**
     * @param insideConsentRegion whether the user is where the CMP form applies
     * @param hasConsentBeenGiven false while the user still has to answer the form
     */
    fun onRequestFinished(success: Boolean, insideConsentRegion: Boolean, hasConsentBeenGiven: Boolean)
}
