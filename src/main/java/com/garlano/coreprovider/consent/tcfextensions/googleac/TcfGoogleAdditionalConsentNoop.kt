package com.garlano.coreprovider.consent.tcfextensions.googleac

/**
 * Stands for an Additional Consent that could not be read: no provider is consented or disclosed.
 */
object TcfGoogleAdditionalConsentNoop : TcfGoogleAdditionalConsent {
    /**
     * Every provider reads as refused, so consent checks stay negative.
     */
    override fun hasUserConsented(providerId: String): Boolean = false

    override fun wasDisclosed(providerId: String): Boolean = false
}
