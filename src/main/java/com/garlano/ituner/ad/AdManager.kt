/*
 * Keeps one NativeWrapper and one banner AdView in process-wide state and ties them to an
 * activity's lifecycle. onCreate starts the SDKs, builds the native wrapper once and preloads
 * consent; onStart creates or moves the banner into its container and resumes it; onStop pauses
 * it; onDestroy destroys it so the next onStart builds a new one. Native ads and the banner both
 * check the paid flag and canRequestAds each time.
 */
package com.garlano.ituner.ad

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.garlano.coreprovider.ads.DefaultAdsSdkInitializer
import com.garlano.coreprovider.ads.appharbr.AppHarbrParams
import com.garlano.coreprovider.ads.banners.getAdaptiveBannerSize
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.natives.NativeWrapper
import com.garlano.coreprovider.ads.natives.factory.NativeAdsFactory
import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.itunerlib.R
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.tordato.adjust.AdjustWrapperImpl

/**
 * Runs the app's ads: the ads SDKs, the banner of the main screen and the native ads of the
 * lists. Paid users get none, and nothing is requested before the user's consent allows it.
 */
object AdManager {
    /**
     * Nickname of the only native configuration; the factory finds requests by it.
     */
    private const val NATIVE_NETWORK = "admob"

    /**
     * Created once in onCreate and kept across activities.
     */
    private var nativeWrapper: NativeWrapper? = null
    /**
     * Kept between onStart calls so the loaded ad is reused; cleared by onDestroy.
     */
    private var banner: AdView? = null

    /**
     * Reads the paid flag on each access, so a purchase takes effect without a restart.
     */
    val canShowNativeAds: Boolean
        get() = AppSettingsManager.isFree()

    /**
     * Null until the user's consent allows ad requests.
     */
    internal fun getNativeWrapper(): NativeWrapper? =
        nativeWrapper?.takeIf { canShowNativeAds && MyApplication.instance.adsConsent.canRequestAds() }

    fun onCreate(activity: Activity) {
        val application = activity.application
        val appHarbrKey = application.getString(R.string.appharbr_api_key)
        // initSdks and initAppHarbr run on every onCreate call, not only the first.
        DefaultAdsSdkInitializer.initSdks(application)
        // Muted sound, and null leaves AppHarbr's own interstitial limit in place.
        DefaultAdsSdkInitializer.initAppHarbr(application, appHarbrKey, AppHarbrParams(true, null))
        // Built once per process, so a later activity reuses the wrapper and its factory.
        if (nativeWrapper == null) {
            val natives = SimpleAdsConfiguration(application.getString(R.string.admob_native_ad_unit), NATIVE_NETWORK)
            // Each paid event is forwarded to Adjust as micros and currency code; the ad type is
            // ignored.
            val paidEvents = AdsPaidEventListener { _, value ->
                AdjustWrapperImpl.reportAdmobAdsPaidEvent(value.valueMicros, value.currencyCode)
            }
            // AppHarbr is enabled for native requests only when the key string is non-empty,
            // checked again for each request.
            nativeWrapper = NativeWrapper(NativeAdsFactory(listOf(natives)) { appHarbrKey.isNotEmpty() }, paidEvents)
        }
        // Runs on every onCreate, after the SDKs are set up.
        MyApplication.instance.adsConsent.preloadConsentInfo(activity)
    }

    /**
     * Shows the banner in bannerContainer, once ads may be requested.
     */
    fun onStart(activity: Activity, bannerContainer: ViewGroup) {
        val adsConsent = MyApplication.instance.adsConsent
        // Paid users, or users whose consent does not allow requests yet, get no banner added.
        if (AppSettingsManager.isPaid || !adsConsent.canRequestAds()) return
        // The first start creates and loads the banner; later starts reuse it without a new
        // request until onDestroy clears it.
        val adView = banner ?: AdView(activity).apply {
            adUnitId = activity.getString(R.string.admob_banner_ad_unit)
            setAdSize(getAdaptiveBannerSize(activity))
            val request = AdRequest.Builder()
            // Only an explicit true adds npa=1, AdMob's flag for non-personalized ads; null is
            // treated as personalized.
            if (adsConsent.flagNonPersonalizedAds() == true) {
                request.addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply { putString("npa", "1") })
            }
            loadAd(request.build())
            banner = this
        }
        // A view can have only one parent, so a banner moving to a new container, such as a
        // recreated activity's, is detached first; re-adding to its current container is skipped.
        if (adView.parent !== bannerContainer) {
            (adView.parent as? ViewGroup)?.removeView(adView)
            bannerContainer.addView(adView)
        }
        // Resumed on each start to balance the pause in onStop.
        adView.resume()
    }

    fun onStop() {
        banner?.pause()
    }

    fun onDestroy() {
        // Destroy releases the ad; dropping the reference makes the next onStart build and load a
        // fresh banner.
        banner?.destroy()
        banner = null
    }
}
