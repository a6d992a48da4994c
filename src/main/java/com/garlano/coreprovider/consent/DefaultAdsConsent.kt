/*
 * Backs AdsConsent with Google's ConsentInformation singleton for this context. Building the
 * object starts an asynchronous consent-info request for the publisher id. A successful callback
 * sets a volatile flag, which hasObtainedRemoteConsentInfo reports. Accepting or rejecting writes
 * PERSONALIZED or NON_PERSONALIZED into the stored status, so shouldDisplayConsentPopup stops
 * returning true.
 */
package com.garlano.coreprovider.consent

import android.content.Context
import com.garlano.coreprovider.test.AdMobTestDevices
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.consent.DebugGeography
import timber.log.Timber

class DefaultAdsConsent(private val context: Context, publisherId: String) :
    AdsConsent(context) {
    private val information: ConsentInformation = ConsentInformation.getInstance(context)

    /**
     * Volatile so a write from the listener callback is seen by any thread that reads it.
     */
    @Volatile
    private var fetchedRemoteConsent: Boolean = false

    init {
        // Until the callback succeeds, hasObtainedRemoteConsentInfo returns false.
        requestAdmobUpdate(publisherId)
    }

    override fun hasObtainedRemoteConsentInfo(): Boolean {
        return fetchedRemoteConsent
    }

    override fun shouldDisplayConsentPopup(): Boolean {
        val consentStatus =
            information.consentStatus
        return consentStatus == ConsentStatus.UNKNOWN
    }

    override fun isUserInsideEea(): Boolean {
        return try {
            information.isRequestLocationInEeaOrUnknown
        } catch (ignored: Throwable) {
            // If the location lookup throws, the user counts as inside the EEA.
            true
        }
    }

    override fun onConsentAccepted() {
        information.consentStatus = ConsentStatus.PERSONALIZED
    }

    override fun onConsentRejected() {
        information.consentStatus = ConsentStatus.NON_PERSONALIZED
    }

    private fun requestAdmobUpdate(publisherId: String) {
        information.requestConsentInfoUpdate(
            arrayOf(publisherId),
            object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    Timber.d("Updated ConsentInfo")
                    fetchedRemoteConsent = true
                }

                // A failure only logs, so fetchedRemoteConsent stays false for the life of this
                // object.
                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    Timber.e("Failed to update ConsentInfo: $errorDescription")
                }
            })
    }

    /**
     * Test devices are registered before the debug geography is forced, so the override applies to
     * those devices.
     */
    private fun testConsentGeography(eea: Boolean) {
        for (device in AdMobTestDevices.getTestDevices(context)) {
            information.addTestDevice(device)
        }

        val geography = if (eea)
            DebugGeography.DEBUG_GEOGRAPHY_EEA
        else
            DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA
        information.setDebugGeography(geography)
    }
}
