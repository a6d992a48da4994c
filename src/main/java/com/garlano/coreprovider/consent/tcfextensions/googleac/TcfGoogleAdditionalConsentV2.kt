/*
 * Reads version 2 additional consent from two segments, one of consented provider IDs and one of
 * disclosed provider IDs, and counts any consented provider as disclosed too.
 */
package com.garlano.coreprovider.consent.tcfextensions.googleac

class TcfGoogleAdditionalConsentV2 private constructor(
        private val userConsentedAtpProviders: List<String>,
        private val disclosedAtpProviders: List<String>
) : TcfGoogleAdditionalConsent {

  override fun hasUserConsented(providerId: String): Boolean {
    return userConsentedAtpProviders.contains(providerId)
  }

  override fun wasDisclosed(providerId: String): Boolean {
    return disclosedAtpProviders.contains(providerId) || userConsentedAtpProviders.contains(providerId)
  }

  companion object {

    fun decode(
            consented: String,
            disclosed: String
    ): TcfGoogleAdditionalConsentV2 {
      val atpProvidersIds = consented.split(".")

      val prefix = "dv."
      // Text up to the first "dv." is dropped, so "dv.9.42" leaves "9.42". If "dv." is absent,
      // substringAfter returns the whole string.
      val disclosedVendors = disclosed.substringAfter(prefix)
      // An empty remainder, such as from "dv.", gives no IDs instead of the single empty ID that
      // split would return.
      val disclosedVendorsIds = if (disclosedVendors.isNotEmpty()) {
        disclosedVendors.split(".")
      } else {
        listOf()
      }

      return TcfGoogleAdditionalConsentV2(atpProvidersIds, disclosedVendorsIds)
    }
  }
}
