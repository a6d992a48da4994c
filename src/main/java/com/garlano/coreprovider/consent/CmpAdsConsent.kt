/*
 * Asks ConsentPlatform for the consent status and form, and turns its answers into the base
 * class's notifications. preloadConsentInfo fetches the status and reports whether the user still
 * has to answer; loadAndShowConsentPopup shows the form and, on its callback,
 * notifyObtainedConsent stores the answer time, works out the ads mode and tells each listener.
 */
package com.garlano.coreprovider.consent

import android.app.Activity
import android.app.Application
import androidx.preference.PreferenceManager
import cmp.ConsentPlatform
import com.garlano.coreprovider.consent.model.AdsMode
import com.garlano.coreprovider.consent.model.CmpConsentResult
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsentNoop

/**
 * The app's [AdsConsent]: the consent management platform asks the user and stores the answer in
 * the IAB TCF preferences, which the base class reads.
 */
class CmpAdsConsent(application: Application) : AdsConsent(application) {

    private val platform = ConsentPlatform(application)

    override fun preloadConsentInfo(activity: Activity) {
        notifyPreloadStarted()
        // needsUserConsent is evaluated inside the callback, once the request has ended, not when
        // it starts.
        platform.requestConsentInfo { success ->
            notifyPreloadFinished(success, needsUserConsent())
        }
    }

    /**
     * True only inside the consent region with no stored answer; outside the region no form is
     * needed.
     */
    override fun needsUserConsent(): Boolean = platform.isConsentRegion() && !platform.hasAnswer()

    override fun loadAndShowConsentPopup(activity: Activity, triggeredByUser: Boolean) {
        // notifyConsentPopupDisplayed follows the showForm call directly, while
        // notifyObtainedConsent waits for the form's callback.
        platform.showForm(activity) { notifyObtainedConsent(triggeredByUser) }
        notifyConsentPopupDisplayed(triggeredByUser)
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    override fun notifyObtainedConsent(triggeredByUser: Boolean) {
        // The answer time is stored in milliseconds under CMP_CONSENT_LAST_ANSWER_TIMESTAMP; apply
        // writes it to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putLong("CMP_CONSENT_LAST_ANSWER_TIMESTAMP", System.currentTimeMillis())
            .apply()
        // Only an explicit false gives non-personalized ads; true and null both give PERSONALIZED.
        val adsMode = if (gdprUserConsentedToTcfPersonalizedAds() == false) {
            AdsMode.NON_PERSONALIZED
        } else {
            AdsMode.PERSONALIZED
        }
        // A missing Additional Consent is replaced by the noop, which reports no provider as
        // consented or disclosed.
        val result = CmpConsentResult(
            adsMode,
            getCmpConsentString(),
            getCmpAdditionalConsent() ?: TcfGoogleAdditionalConsentNoop
        )
        // Every listener gets the same result together with triggeredByUser.
        getConsentListeners().forEach { it.onCmpConsentChanged(triggeredByUser, result) }
    }

    /**
     * False until the consent info is known, even outside the region, since both conditions must
     * hold.
     */
    override fun hasUserRepliedToConsentOrNotRequired(): Boolean =
        platform.isConsentInfoKnown() && !needsUserConsent()

    override fun isUserInsideConsentRegion(): Boolean = platform.isConsentRegion()

    override fun isUserLocationKnown(): Boolean = platform.isConsentInfoKnown()

    /**
     * The legacy screen's answer is the personalized-ads consent kept in the legacy ad preferences.
     */
    override fun consentAccepted() = changeConsentForNotGdprUsers(true)

    override fun consentRejected() = changeConsentForNotGdprUsers(false)
}
