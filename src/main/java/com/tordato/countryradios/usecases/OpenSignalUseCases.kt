package com.tordato.countryradios.usecases

import android.app.Application
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.consent.iab.IABTCFUtils
import com.garlano.coreprovider.preferences.LegacyAdPreferencesUseCase
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote
import com.tordato.opensignal.OpenSignalWrapper

object OpenSignalUseCases {

    fun onCreateApplication(application: Application) {
        OpenSignalWrapper.onCreateApplication(application)
    }

    /**
     * Only ever turns collection on here, never off, and only for users outside the consent region
     * who already answered the data collection dialog.
     */
    fun enableCollectionForOldUsers(application: Application, adsConsent: AdsConsent) {
        // if we don't know yet where the user is located, return
        if (!adsConsent.isUserLocationKnown()) {
            return
        }
        // now we always know
        // if user lives in a gdpr-concerned region, ignore this process:
        // opensignal collecting will be decided by the 'onGdprConsentChanged' hook
        if (adsConsent.isUserInsideConsentRegion()) {
            // make sure it works even if gdpr consent hook wasn't called
            if (OpenSignalWrapper.isCollectingData(application) == false) {
                onGdprConsentChanged(application)
            }
            return
        }
        // user lives in non gdpr region
        // if the data collection dialog never appeared, ignore this process:
        // opensignal collecting will be decided by the user
        // by clicking 'yes' or 'no' when the dialog appears
        if (!DataCollectionWarningRemote.wasDialogDisplayed(application)) {
            return
        }
        // make sure it works even if dialog.onclick hook wasn't called
        if (OpenSignalWrapper.isCollectingData(application) == null) {
            // user didn't decide yet
            return
        }
        // at this point:
        // - user lives in non gdpr region
        // - user previously saw 'data collection dialog' (not app launch)
        // - user chose yes/no (not optout)
        // these conditions are the same when the dialog main options are clicked (ok/cancel)
        val personalizedAdsEnabled = LegacyAdPreferencesUseCase(application).legacyHasConsentedPersonalizedAds()
        // When personalized ads are not allowed the current state is left unchanged rather than
        // stopped.
        if (personalizedAdsEnabled) {
            OpenSignalWrapper.onUserConsentChanged(application, true)
        }
    }

    fun onGdprConsentChanged(application: Application) {
        val userHasConsentedConnectivityTracking = checkGdprConsentAccepted(application)
        OpenSignalWrapper.onUserConsentChanged(application, userHasConsentedConnectivityTracking)
    }

    fun onNonGdprConsentChanged(application: Application, consentCollectData: Boolean) {
        OpenSignalWrapper.onUserConsentChanged(application, consentCollectData)
    }

    fun onPrivacyPopupAccepted(application: Application) {
        // accepting privacy popup in non-gdpr region:
        // same as accepting data collection via popup yes
        val userHasConsentedConnectivityTracking = LegacyAdPreferencesUseCase(application).legacyHasConsentedPersonalizedAds()
        OpenSignalWrapper.onUserConsentChanged(application, userHasConsentedConnectivityTracking)
    }

    /**
     * Consent requires both the vendor with id 1263 and every purpose in
     * OpenSignalWrapper.GDPR_PURPOSES; for example, consented purposes 1 and 8 without 10 give
     * false.
     */
    fun checkGdprConsentAccepted(application: Application): Boolean {
        val hasConsentedToOpenSignalTcfVendor = IABTCFUtils.hasConsentedToTcfVendor(application, 1263)
        val consentedIabTcfPurposes = IABTCFUtils.getTcfPurposeConsents(application)
        val hasConsentedToAllOpenSignalTcfPurposes = consentedIabTcfPurposes.containsAll(OpenSignalWrapper.GDPR_PURPOSES)
        return hasConsentedToOpenSignalTcfVendor && hasConsentedToAllOpenSignalTcfPurposes
    }
}
