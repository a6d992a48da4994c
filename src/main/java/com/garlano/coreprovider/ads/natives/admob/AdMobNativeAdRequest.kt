package com.garlano.coreprovider.ads.natives.admob

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.natives.NativeAdRequest
import com.garlano.coreprovider.ads.natives.data.NativeAdViewBindings
import com.garlano.coreprovider.ads.natives.data.NativeAdViewInflater
import com.garlano.coreprovider.ads.networks.applovin.AppLovinInitializer
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.AdStateResult
import com.appharbr.sdk.engine.AppHarbr
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.toDomain
import com.squareup.picasso.Picasso

import io.reactivex.Maybe
import io.reactivex.MaybeEmitter

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Specific implementation of [NativeAdRequest] for AdMob [NativeAd]
 */
internal class AdMobNativeAdRequest(
    val configuration: SimpleAdsConfiguration,
    private val enableAppHarbr: Boolean
) : NativeAdRequest() {

    override fun load(
        context: Context,
        flagNonPersonalized: Boolean?,
        viewInflater: NativeAdViewInflater,
        paidEventListener: AdsPaidEventListener
    ): Maybe<LoadSuccess> =
        Maybe.create { emitter ->
            // Setup the AdChoices placement
            val nativeAdOptions = NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build()

            // Real loader process
            val adLoader = AdLoader.Builder(context, configuration.adUnitId)
                .forNativeAd(createAdLoadedWithAppHarbr(context, emitter, viewInflater, paidEventListener))
                .withNativeAdOptions(nativeAdOptions)
                .withAdListener(createAdListener(emitter))
                .build()

            // Setup native ad personalization
            val builder = AdRequest.Builder()
            // Only an explicit true requests non-personalized ads; null and false leave the
            // request personalized.
            if (flagNonPersonalized == true) {
                val extras = Bundle().apply {
                    putString("npa", "1")
                }
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }

            // Mute app sounds
            AppLovinInitializer.muteAudio(builder)

            // And GO!
            val request = builder.build()
            adLoader.loadAd(request)
        }

    @OptIn(DelicateCoroutinesApi::class)
    private fun createAdLoadedWithAppHarbr(
        context: Context,
        emitter: MaybeEmitter<LoadSuccess>,
        viewInflater: NativeAdViewInflater,
        paidEventListener: AdsPaidEventListener
    ): NativeAd.OnNativeAdLoadedListener =
        NativeAd.OnNativeAdLoadedListener { ad ->

            val onLoadListener = createAdLoadedListener(context, emitter, viewInflater, paidEventListener)

            if (!enableAppHarbr) {
                onLoadListener.onNativeAdLoaded(ad)
            } else {
                // Verification runs off the main thread; the view itself is still built on the
                // main thread by the loaded listener.
                val job = GlobalScope.launch(Dispatchers.IO) {
                    ensureActive()
                    Timber.d("Verifying native ad with AppHarbr...")
                    val verificationResult = AppHarbr.shouldBlockNativeAd(AdSdk.ADMOB, ad, configuration.adUnitId)

                    // Checked again after the verification call so a cancelled load neither
                    // completes nor builds a view.
                    ensureActive()

                    with(configuration.nickname) {
                        val state = verificationResult.adStateResult
                        val blockReasons = verificationResult.blockReasons
                        Timber.d("Verification result for $this, AppHarbr STATE => $state   blockReasons=$blockReasons")

                        // A blocked ad completes the Maybe empty, so the wrapper moves on to the
                        // next network.
                        if (verificationResult.adStateResult == AdStateResult.BLOCKED) {
                            Timber.d("Native ad blocked by AppHarbr")
                            ad.destroy()
                            // We don't trigger onLoad, triggering onComplete instead
                            // Removing the ad inflation
                            if (!emitter.isDisposed) {
                                emitter.onComplete()
                            }
                        } else {
                            onLoadListener.onNativeAdLoaded(ad)
                        }
                    }
                }

                // When nobody wants this result anymore...
                emitter.setCancellable {
                    if (job.isActive) {
                        Timber.d("Native ad verification by AppHarbr was cancelled")
                    }
                    runCatching {
                        job.cancel("Native ad verification cancelled by parent rxJava Emitter")
                    }
                }
            }
        }

    private fun createAdLoadedListener(
        context: Context,
        emitter: MaybeEmitter<LoadSuccess>,
        viewInflater: NativeAdViewInflater,
        paidEventListener: AdsPaidEventListener
    ): NativeAd.OnNativeAdLoadedListener =
        NativeAd.OnNativeAdLoadedListener { ad ->
            // Setup the built-in base Ads revenue tracker
            ad.setOnPaidEventListener { adValue ->
                val domainAdValue = adValue.toDomain()
                paidEventListener.onPaidEvent(
                    adType = PaidAdType.NATIVE,
                    adValue = domainAdValue
                )
            }

            // Views must be created on the main thread, and this listener may be called from the
            // IO coroutine.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                // Already too late if we already disposed the `emitter`: nobody takes the ad
                if (emitter.isDisposed) {
                    ad.destroy()
                    return@post
                }

                // Assuming we were able to get a result, create the View now
                val adMobView = NativeAdView(context)
                val viewBindings = viewInflater.inflate(inflater = LayoutInflater.from(context),
                        parent = adMobView,
                        attachToParent = true)
                // Views are registered with the NativeAdView before the ad is assigned and the
                // data bound.
                bindViewsToAdMob(context = context, adMobView, viewBindings = viewBindings)

                // Assign the inflated ad to the view & its data
                adMobView.nativeAd = ad
                bindData(viewBindings, ad)

                // Then notify the emitter + fill the View with it
                emitter.onSuccess(LoadSuccess(adMobView))
            }
        }

    private fun bindData(viewBindings: NativeAdViewBindings, nativeAd: NativeAd){
        // We don't want to remove the views that aren't used by the actual ad objects
        // and we will only update/change the views that got a `nativeAd` property
        val iconFrame = viewBindings.iconFrame
        val iconView = viewBindings.iconView
        val mediaViewContainer = viewBindings.mediaViewContainer
        val headlineView = viewBindings.headlineView
        val callToActionView = viewBindings.callToActionView
        val priceView = viewBindings.priceView

        // First, modify the global Layout if we don't have a valid Icon
        val iconIsAvailable = nativeAd.hasIcon()
        // The frame follows hasIcon(), while the icon view below follows the icon object itself.
        iconFrame?.run { visibility = if (iconIsAvailable) View.VISIBLE else View.GONE }

        // Icon
        iconView?.run {
            // Clear the views, some native ads don't have some of the information and we should reset many fields just to make sure
            setImageResource(0)

            val iconOrNull = nativeAd.icon
            if (iconOrNull == null) {
                visibility = View.GONE
            } else {
                // An icon with neither a drawable nor a URI keeps its previous visibility, with
                // the image cleared.
                when {
                    iconOrNull.drawable != null -> {
                        setImageDrawable(iconOrNull.drawable)
                        visibility = View.VISIBLE
                    }
                    iconOrNull.uri != null -> {
                        Picasso.get()
                            .load(iconOrNull.uri)
                            .into(this)
                        visibility = View.VISIBLE
                    }
                }
            }
        }

        // MediaView container, shown only if the ad needs it
        mediaViewContainer?.run {
            // Last but not least, our layout might not contain one but we will call this method anyway
            val needsMediaView = nativeAd.needsMediaView()
            visibility = if (!needsMediaView) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        // And finally, bind all our TextView components
        headlineView?.run {
            // Falls back from headline to body to advertiser, skipping blank values; if all are
            // blank the text becomes null.
            text = nativeAd.headline
                ?.takeIf { !it.isBlank() }
                ?: nativeAd.body
                    ?.takeIf { !it.isBlank() }
                ?: nativeAd.advertiser
                    ?.takeIf { !it.isBlank() }
        }

        callToActionView?.run {
            // Only a Button gets the call-to-action text; other view types are left as is.
            if (this !is Button) return@run
            text = nativeAd.callToAction
        }

        priceView?.run {
            text = nativeAd.price
            // Price is hidden when empty but never made visible again here, so the layout's own
            // visibility applies otherwise.
            if (nativeAd.price.isNullOrEmpty()) {
                visibility = View.GONE
            }
        }
    }

    // Completes the `emitter` without a value when the ad fails to load
    private fun createAdListener(emitter: MaybeEmitter<LoadSuccess>) : AdListener =
            object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.d("onAdFailedToLoad native: ${error.code}")
                    // Guarded so a load failure after disposal is not delivered to the emitter.
                    if (!emitter.isDisposed) {
                        emitter.onComplete()
                    }
                }
            }

    /**
     *  As the User gave us a view and we got the actual thing, we need to bind them to the real views
     *  since it's what the AdMob SDK is waiting for to display the whole data
     */
    private fun bindViewsToAdMob(context: Context, adMobView: NativeAdView, viewBindings: NativeAdViewBindings){
        // A MediaView is created only when the layout provides a container; otherwise null is
        // passed to the NativeAdView.
        val mediaView: MediaView? = viewBindings.mediaViewContainer?.run {
            MediaView(context).also {
                addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        adMobView.run {
            iconView = viewBindings.iconView
            setMediaView(mediaView)
            headlineView = viewBindings.headlineView
            callToActionView = viewBindings.callToActionView
            priceView = viewBindings.priceView
        }
    }
}
