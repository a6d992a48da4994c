package com.garlano.coreprovider.consent.iab

import android.app.Application
import androidx.preference.PreferenceManager

/**
 * Reads the consent that the CMP stored in the default SharedPreferences under the IAB TCF keys.
 */
object IABTCFUtils {
    private const val GOOGLE_VENDOR_ID = 755

    /**
     * Google shows personalized ads with consent to purposes 1 (store and access information),
     * 3 (create a personalised ads profile) and 4 (select personalised ads) and to Google as a
     * vendor. Null when the TCF does not apply to the user.
     */
    fun canShowPersonalizedAds(application: Application): Boolean? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        // A missing key reads as 0, so without a stored answer the result is null, not false.
        if (prefs.getInt("IABTCF_gdprApplies", 0) != 1) return null
        // An empty or short string has no bits set, so missing purposes count as refused.
        val purposes = prefs.getString("IABTCF_PurposeConsents", "").orEmpty()
        val vendors = prefs.getString("IABTCF_VendorConsents", "").orEmpty()
        // Purposes "1011" hold 1, 3 and 4; "1101" lacks 3. The vendor bit needs a string at least
        // GOOGLE_VENDOR_ID characters long.
        return listOf(1, 3, 4).all { purposes.hasBit(it) } && vendors.hasBit(GOOGLE_VENDOR_ID)
    }

    /**
     * Whether the user consented to the vendor with this id (IABTCF_VendorConsents).
     */
    fun hasConsentedToTcfVendor(application: Application, vendorId: Int): Boolean =
        PreferenceManager.getDefaultSharedPreferences(application)
            .getString("IABTCF_VendorConsents", "").orEmpty().hasBit(vendorId)

    /**
     * The purposes the user consented to for the vendors (IABTCF_PurposeConsents), by id.
     */
    fun getTcfPurposeConsents(application: Application): List<Int> =
        PreferenceManager.getDefaultSharedPreferences(application)
            .getString("IABTCF_PurposeConsents", "").orEmpty()
            .mapIndexedNotNull { index, bit -> if (bit == '1') index + 1 else null }

    /**
     * Bit strings hold '1' at position id - 1 for each consented id.
     */
    private fun String.hasBit(id: Int): Boolean = getOrNull(id - 1) == '1'
}
