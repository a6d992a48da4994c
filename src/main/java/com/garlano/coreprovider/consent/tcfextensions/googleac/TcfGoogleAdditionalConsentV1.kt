/*
 * Reads version 1 additional consent, where the payload is a dot-separated list of consented
 * provider IDs and disclosure is not tracked.
 */
package com.garlano.coreprovider.consent.tcfextensions.googleac

class TcfGoogleAdditionalConsentV1 private constructor(
        private val atpProviders: List<String>
) : TcfGoogleAdditionalConsent {

  override fun hasUserConsented(providerId: String): Boolean {
    return atpProviders.contains(providerId)
  }

  override fun wasDisclosed(providerId: String): Boolean {
    // Not implemented on V1
    return false
  }

  companion object {

    /**
     * For example "1.35.89" gives providers 1, 35 and 89, and an empty payload gives a single
     * empty ID.
     */
    fun decode(payload: String): TcfGoogleAdditionalConsentV1 {
      return TcfGoogleAdditionalConsentV1(payload.split("."))
    }
  }
}
