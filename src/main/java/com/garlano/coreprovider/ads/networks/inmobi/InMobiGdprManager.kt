/*
 * Turns the app's consent state into the JSON object the InMobi SDK takes and sends it with
 * InMobiSdk.updateGDPRConsent. init must run first: it stores the AdsConsent that isInGdprRegion
 * reads with a non-null assertion. After init, updateConsentAccepted and updateConsentRejected
 * resend the flag without checking the region again.
 */
package com.garlano.coreprovider.ads.networks.inmobi

import com.garlano.coreprovider.consent.AdsConsent
import com.inmobi.sdk.InMobiSdk
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

object InMobiGdprManager {

    private var adsConsent: AdsConsent? = null

    @JvmStatic
    fun init(adsConsent: AdsConsent) {
        this@InMobiGdprManager.adsConsent = adsConsent
        // A user outside the consent region counts as consented; a user inside it counts as
        // consented only if they agreed to tracking.
        updateSdkConsent(!adsConsent.isUserInsideConsentRegion() || adsConsent.hasUserConsentedToDataTracking())
    }

    @JvmStatic
    fun updateConsentAccepted() {
        updateSdkConsent(true)
    }

    @JvmStatic
    fun updateConsentRejected() {
        updateSdkConsent(false)
    }

    private fun updateSdkConsent(consented: Boolean) {
        val consentJson = JSONObject()
        try {
            if (consented) {
                consentJson.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
            } else {
                consentJson.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, false)
            }
            // The "gdpr" value comes from the region alone, so a rejected user inside the region
            // sends false with "1".
            consentJson.put("gdpr", if (isInGdprRegion) "1" else "0")
        } catch (exception: JSONException) {
            Timber.e("Error while changing consent", exception)
        }

        // This runs even after a JSONException, sending whatever keys were already put.
        InMobiSdk.updateGDPRConsent(consentJson)
    }

    private val isInGdprRegion: Boolean
        get() {
            return adsConsent!!.isUserInsideConsentRegion()
        }
}
