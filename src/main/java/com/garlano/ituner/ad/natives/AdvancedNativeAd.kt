/*
 * A FrameLayout that shows a randomly chosen in-house placeholder ad, then replaces it with a
 * native ad loaded through AdManager's native wrapper. If no wrapper exists yet, it registers a
 * consent listener and issues the request on the first consent change. The load runs on the IO
 * scheduler and delivers to the main thread. Success swaps in the ad's root view, while an error
 * or no fill only hides the loading overlay and leaves the placeholder. isLoading and
 * didLoadSuccessfully drive canReload, and onDestroy disposes pending loads and the listener.
 */
package com.garlano.ituner.ad.natives

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import com.garlano.coreprovider.ads.natives.NativeAdRequest
import com.garlano.coreprovider.ads.natives.NativeWrapper
import com.garlano.coreprovider.ads.natives.data.NativeAdViewInflater
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.model.CmpConsentResult
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import com.garlano.itunerlib.R
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import timber.log.Timber

class AdvancedNativeAd : FrameLayout {
    private var layoutResource = R.layout.native_ad
    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the id is never negative; it is used
     * only by hashCode.
     */
    private val adId: Long = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE
    private var isLoading: Boolean = false
    private var didLoadSuccessfully: Boolean = false
    /**
     * Holds the in-flight load subscription; cleared on each startLoading and in onDestroy.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Non-null only while waiting for consent, between waitForConsent and removeCmpListener.
     */
    private var cmpListener: AdsConsentListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Read when an inflater is created, so set it before startLoading for it to affect both the
     * placeholder and the loaded ad.
     */
    fun setLayoutResource(@LayoutRes layoutResource: Int) {
        this.layoutResource = layoutResource
    }

    fun onDestroy() {
        compositeDisposable.clear()
        removeCmpListener()
    }

    fun startLoading() {
        if (context == null) {
            Timber.e("context and parent view must not be null!")
            return
        }
        // Disposes any earlier request so its callbacks cannot replace the view built below.
        compositeDisposable.clear()
        removeAllViews()
        populateWithRandomInHouse()
        val nativeWrapper = AdManager.getNativeWrapper()
        // Set before both branches, so canReload is false even while only waiting for consent.
        isLoading = true
        if (nativeWrapper == null) {
            waitForConsent()
        } else {
            makeAdRequest(nativeWrapper)
        }
    }

    private fun makeAdRequest(nativeWrapper: NativeWrapper) {
        val inflater = createNativeViewInflater()
        val nonPersonalizedAds = MyApplication.instance.adsConsent.flagNonPersonalizedAds()
        compositeDisposable.add(
            nativeWrapper.loadAd(context, nonPersonalizedAds, inflater)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onAdLoaded(), onAdWaterfallException(), onAdWaterfallNoFill())
        )
    }

    private fun onAdLoaded(): Consumer<Any> {
        return Consumer {
            Timber.d("Native ad SUCCESS")
            // Expects the emitted item to be a LoadSuccess; the cast makes nativeRootView
            // reachable below.
            it as NativeAdRequest.LoadSuccess
            isLoading = false
            didLoadSuccessfully = true
            // Drops the in-house placeholder before adding the real ad view.
            removeAllViews()
            addView(it.nativeRootView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            hideLoadingOverlay()
        }
    }

    private fun onAdWaterfallException(): Consumer<Any> {
        return Consumer {
            // RxJava error callbacks receive a Throwable, so this cast matches what is delivered.
            Timber.e(it as Throwable, "Native ad waterfall exception: $it")
            adNotLoaded()
        }
    }

    private fun onAdWaterfallNoFill(): Action {
        return Action {
            Timber.d("Native ad NO FILL")
            adNotLoaded()
        }
    }

    private fun hideLoadingOverlay() {
        findViewById<View>(R.id.loading_overlay)?.visibility = View.GONE
    }

    /**
     * Leaves the placeholder visible; with both flags false, canReload becomes true again.
     */
    private fun adNotLoaded() {
        hideLoadingOverlay()
        isLoading = false
        didLoadSuccessfully = false
    }

    /**
     * Only the consent listener is removed here; pending subscriptions remain until onDestroy or
     * the next startLoading.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCmpListener()
    }

    /**
     * Maps the layout's view ids to ad slots, so any custom layoutResource must contain these ids.
     */
    private fun createNativeViewInflater(): NativeAdViewInflater {
        return NativeAdViewInflater(layoutResource,
            R.id.ad_icon_container,
            R.id.appinstall_app_icon,
            R.id.ad_media_view_container,
            R.id.appinstall_headline,
            R.id.appinstall_call_to_action,
            R.id.appinstall_price)
    }

    // Shows a random in-house ad as a placeholder until the real ad is loaded.
    private fun populateWithRandomInHouse() {
        // Inflated without attaching, then added to this layout after removeAllViews below.
        val views = createNativeViewInflater().inflate(LayoutInflater.from(context), this, false)
        val inHouseNative = InHouseNative.random()
        views.headlineView.text = inHouseNative.name
        views.callToActionView?.run {
            if (this is Button) {
                text = "INSTALL"
            }
            isClickable = false
        }
        views.iconView?.let {
            // Clears any previous image before Picasso loads the icon asynchronously.
            it.setImageResource(0)
            Picasso.get()
                .load(inHouseNative.iconRes)
                .into(it)
        }
        removeAllViews()
        addView(views.root)
        views.root.setOnClickListener {
            // Any exception from starting the activity, such as no app handling the link, is
            // swallowed.
            runCatching {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(inHouseNative.url)
                    context.startActivity(this)
                }
            }
        }
    }

    /**
     * The listener removes itself on its first callback, so it fires once. If the wrapper is still
     * null at that point, no request is made and isLoading stays true.
     */
    private fun waitForConsent() {
        cmpListener = object : AdsConsentListener {
            override fun onCmpConsentChanged(triggeredByUser: Boolean, result: CmpConsentResult) {
                removeCmpListener()
                AdManager.getNativeWrapper()?.let {
                    makeAdRequest(it)
                }
            }

            override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) {}
        }
        // cmpListener was assigned just above, so it is non-null here.
        MyApplication.instance.adsConsent.addConsentListener(cmpListener!!)
    }

    /**
     * The field is cleared before unregistering, so repeated calls from onDestroy and
     * onDetachedFromWindow do nothing.
     */
    private fun removeCmpListener() {
        cmpListener?.let {
            cmpListener = null
            MyApplication.instance.adsConsent.removeConsentListener(it)
        }
    }

    /**
     * True before the first load and after a failed or no-fill attempt; false while loading or
     * once an ad is shown.
     */
    fun canReload(): Boolean {
        return !isLoading && !didLoadSuccessfully
    }

    class InHouseNative(val name: String, val description: String, val url: String, @DrawableRes val iconRes: Int) {
        companion object {
            private val IN_HOUSE_ADS = arrayOf(
                    InHouseNative("Solitaire", "Challenging and addictive card game.", "https://play.google.com/store/apps/details?id=solitaire.card.game.free", R.drawable.in_house_solitaire),
                    InHouseNative("Word Search", "Can you find the missing words?", "https://play.google.com/store/apps/details?id=word.find", R.drawable.in_house_word),
                    InHouseNative("myTuner Radio Free", "More than 180 countries and 30 000 radio stations available in this app", "https://play.google.com/store/apps/details?id=com.garlano.itunerfree", R.drawable.mytuner))

            /**
             * Picks uniformly from a fixed non-empty array, so it never throws.
             */
            fun random() = IN_HOUSE_ADS.random()
        }
    }

    /**
     * Based only on adId; equals is not overridden, so equality stays by identity.
     */
    override fun hashCode(): Int {
        return adId.hashCode()
    }
}
