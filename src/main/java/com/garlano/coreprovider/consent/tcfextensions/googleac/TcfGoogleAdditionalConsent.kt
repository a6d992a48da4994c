package com.garlano.coreprovider.consent.tcfextensions.googleac

/**
 * Google's Additional Consent: the ad technology providers outside the IAB vendor list.
 */
interface TcfGoogleAdditionalConsent {
    /**
     * Disclosed and consented are separate answers; one does not imply the other.
     */
    fun hasUserConsented(providerId: String): Boolean

    fun wasDisclosed(providerId: String): Boolean
}
