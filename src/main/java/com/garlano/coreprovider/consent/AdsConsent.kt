package com.garlano.coreprovider.consent

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.annotation.MainThread
import androidx.preference.PreferenceManager
import com.garlano.coreprovider.ads.notgdpr.NotGdprConsentActivity
import com.garlano.coreprovider.consent.iab.IABTCFUtils
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import com.garlano.coreprovider.consent.tcfextensions.TcfExtensions
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsent
import com.garlano.coreprovider.preferences.LegacyAdPreferencesUseCase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Collections

abstract class AdsConsent(
    val application: Application,
) {
    /**
     * Every construction replaces the shared instance, so the most recently created object wins.
     */
    init {
        instance = this
    }

    /**
     * Synchronized because listeners may be added from any thread. Callers iterate over the copy
     * from getConsentListeners so changes during notification do not break the loop.
     */
    private var consentListeners: MutableList<AdsConsentListener> = Collections.synchronizedList(ArrayList())

    private val preloadLock = Any()
    private val preloadListeners = mutableListOf<PreloadConsentListener>()
    @Volatile
    var preloadState = PreloadState.NONE
        private set

    private val legacyAdPreferences by lazy {
        LegacyAdPreferencesUseCase(application)
    }

    /**
     * Registers a listener for the consent preload. Depending on the current preload state, the
     * listener is either notified right away (on the main thread) or when the preload starts and ends.
     */
    fun observePreload(listener: PreloadConsentListener) {
        // Posting ensures callbacks run on the main thread whatever thread calls observePreload.
        fun mainThreadPost(runnable: Runnable) {
            Handler(Looper.getMainLooper()).post(runnable)
        }

        // We modify preloadListeners and read preloadState, so we do it inside a lock
        synchronized(preloadLock) {
            // Reading the state and registering the listener happen under one lock. This way a
            // listener cannot miss the finish notification between the two steps.
            when (preloadState) {
                PreloadState.NONE -> {
                    // We register a new preloadListener and will notify it in the future when
                    // loading starts and ends.
                    preloadListeners += listener
                }
                PreloadState.PRELOADING -> {
                    // Already in the process of preloading - notify the preloadListener
                    // but also register it as a listener because it hasn't finished.
                    preloadListeners += listener

                    mainThreadPost {
                        runCatching { listener.onRequestStarted() }.onFailure {
                            FirebaseCrashlytics.getInstance().recordException(it)
                        }
                    }
                }
                // Preloading is done, so the listener is not stored. It gets both callbacks at
                // once, built from the current consent state.
                PreloadState.FINISHED -> {
                    // Preloading finished - immediately run the listener
                    mainThreadPost {
                        runCatching { listener.onRequestStarted() }.onFailure {
                            FirebaseCrashlytics.getInstance().recordException(it)
                        }
                    }

                    // These queries run while the lock is held.
                    val userInsideConsentRegion = isUserInsideConsentRegion()
                    val mustShowForm = needsUserConsent()

                    mainThreadPost {
                        listener.onRequestFinished(true, userInsideConsentRegion, !mustShowForm)
                    }
                }
                // The finish callback reports failure and no form to show.
                PreloadState.ERROR -> {
                    // Preloading failed - immediately run the listener
                    mainThreadPost {
                        listener.onRequestStarted()
                    }

                    val userInsideConsentRegion = isUserInsideConsentRegion()

                    mainThreadPost {
                        listener.onRequestFinished(false, userInsideConsentRegion, false)
                    }
                }
            }
        }
    }

    /**
     * A second start while preloading is ignored, so listeners get onRequestStarted once per
     * preload. Listeners run on the calling thread with the lock held.
     */
    fun notifyPreloadStarted() {
        synchronized(preloadLock) {
            if (preloadState == PreloadState.PRELOADING) {
                return
            }

            preloadState = PreloadState.PRELOADING

            preloadListeners.forEach { listener ->
                runCatching { listener.onRequestStarted() }.onFailure {
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
            }
        }
    }

    /**
     * Region lookup happens before taking the lock, so the abstract call does not run while the
     * lock is held.
     */
    fun notifyPreloadFinished(success: Boolean, mustShowForm: Boolean) {
        val userInsideConsentRegion = isUserInsideConsentRegion()

        synchronized(preloadLock) {
            // Setting the final state under the lock means later observers take the FINISHED or
            // ERROR branch rather than waiting.
            preloadState = if (success) PreloadState.FINISHED else PreloadState.ERROR

            // These callbacks run on the calling thread, not posted to the main thread.
            preloadListeners.forEach { listener ->
                listener.onRequestFinished(success, userInsideConsentRegion, !mustShowForm)
            }

            // Each stored listener gets exactly one finish notification; nothing stays registered
            // after a preload ends.
            preloadListeners.clear()
        }
    }

    /**
     * Preloads the consent information before [loadAndShowConsentPopup] is called.
     */
    abstract fun preloadConsentInfo(activity: Activity)

    /**
     * Whether we need to show a CMP popup.
     */
    abstract fun needsUserConsent(): Boolean

    /**
     * Shows the CMP form
     */
    @MainThread
    abstract fun loadAndShowConsentPopup(activity: Activity, triggeredByUser: Boolean)

    abstract fun notifyObtainedConsent(triggeredByUser: Boolean)

    abstract fun hasUserRepliedToConsentOrNotRequired(): Boolean

    abstract fun isUserInsideConsentRegion(): Boolean

    abstract fun isUserLocationKnown(): Boolean

    /**
     * The user's Yes or No on the legacy ads consent screen.
     */
    abstract fun consentAccepted()

    abstract fun consentRejected()

    fun addConsentListener(listener: AdsConsentListener) {
        consentListeners.add(listener)
    }

    fun removeConsentListener(listener: AdsConsentListener) {
        consentListeners.remove(listener)
    }

    fun getConsentListeners(): List<AdsConsentListener> {
        return consentListeners.toList()
    }

    fun notifyConsentPopupDisplayed(triggeredByUser: Boolean) {
        getConsentListeners().forEach {
            it.onCmpPopupDisplayed(triggeredByUser)
        }
    }

    /**
     * Use it to show an onboarding activity for users outside GDPR who haven't chosen yet if
     * they want to consent to personalized advertising
     */
    fun showNotGdprConsentScreen(activity: Activity) {
        activity.startActivity(NotGdprConsentActivity.intent(activity))
    }

    /**
     * Use it any time a non-GDPR user changes their personalized data consent
     * and you want us to persist & send the flag value to the ad networks.
     */
    fun changeConsentForNotGdprUsers(hasConsent: Boolean) {
        // first save it to persistent storage
        legacyAdPreferences.setLegacyConsentedPersonalizedAds(hasConsent)
        // then notify the listeners on the main thread, so they can read the new value
        Handler(Looper.getMainLooper()).post {
            getConsentListeners().forEach {
                it.onConsentChangedOutsideGdpr(hasConsent)
            }
        }
    }

    /**
     * Returns null if the user location is unknown or if the user is inside the consent region.
     * Otherwise, returns whether or not personalized ads should be blocked.
     */
    fun flagNonPersonalizedAds(): Boolean? {
        // Null here means the answer is not decided by the legacy flag.
        if (!isUserLocationKnown()) return null
        if (isUserInsideConsentRegion()) return null
        val hasConsented = legacyAdPreferences.legacyHasConsentedPersonalizedAds()
        // Inverted: consenting to personalized ads gives false, meaning do not flag as
        // non-personalized.
        return !hasConsented
    }

    /**
     * Returns timestamp of last time we obtained user consent by showing a form, or 0 if we
     * haven't got user consent yet previously.
     */
    fun getTimestampFromLastConsent(): Long {
        val prefsManager = PreferenceManager.getDefaultSharedPreferences(application)
        val timestamp = prefsManager.getLong("CMP_CONSENT_LAST_ANSWER_TIMESTAMP", 0L)
        // A negative stored value is reported as 0, the same as never having consented.
        return timestamp.coerceAtLeast(0L) // Makes sure it's not negative
    }

    /**
     * Records when the consent popup last showed in show-every-time mode.
     */
    fun updateExtraShowPreference(timestampMillis: Long) {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putLong("CMP_CONSENT_EXTRA_SHOW_TIMESTAMP", timestampMillis).apply()
    }

    /**
     * The time updateExtraShowPreference recorded, or -1 if the popup has not shown that way yet.
     */
    fun getExtraShowTimestamp(): Long =
        PreferenceManager.getDefaultSharedPreferences(application).getLong("CMP_CONSENT_EXTRA_SHOW_TIMESTAMP", -1L)

    fun canRequestAds(): Boolean {
        return hasUserRepliedToConsentOrNotRequired()
    }

    /**
     * Returns whether the user consented to personalized ads, as stored in the legacy ad preferences
     */
    fun hasUserConsentedToDataTracking(): Boolean {
        return legacyAdPreferences.legacyHasConsentedPersonalizedAds()
    }

    /**
     * String with encoded information about the consent choices the user has previously made.
     * It can be empty.
     */
    fun getCmpConsentString() = PreferenceManager.getDefaultSharedPreferences(application).getString("IABTCF_TCString", null).orEmpty()


    /**
     * gdprUserConsentedToTcfPersonalizedAds
     * Returns null if the User is not from the EU or other GDPR country
     * If Boolean - Return true if the user gave consent to personalized ads (for the Google purpose)
     */
    fun gdprUserConsentedToTcfPersonalizedAds() =
        IABTCFUtils.canShowPersonalizedAds(application)


    @ExperimentalUnsignedTypes
    fun getCmpAdditionalConsent(): TcfGoogleAdditionalConsent? {
        val prefManager = PreferenceManager.getDefaultSharedPreferences(application)
        val tag = prefManager.getString("IABTCF_AddtlConsent", null)
        return tag?.let { TcfExtensions.decodeGoogleAdditionalConsent(it) }
    }

    /**
     * NONE and PRELOADING keep listeners registered; FINISHED and ERROR answer new observers at
     * once.
     */
    enum class PreloadState {
        NONE,
        PRELOADING,
        FINISHED,
        ERROR,
    }

    companion object {
        internal var instance: AdsConsent? = null
    }
}
