// Stand-in for Google Mobile Ads (an ad service the registry does not serve), with the members the
// app calls. It shows no ad: every load ends in "no fill" on the main thread, so the app keeps its
// in-house placeholders and its empty banner space.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

object MobileAds {
    private var requestConfiguration = RequestConfiguration(emptyList())

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    fun getRequestConfiguration(): RequestConfiguration = requestConfiguration

    /**
     * Does nothing here, whereas the real call starts the SDK's initialisation.
     */
    fun initialize(context: Context) = Unit

    /**
     * Volume and mute are ignored here, whereas the real calls apply them to ad audio.
     */
    fun setAppVolume(volume: Float) = Unit

    fun setAppMuted(muted: Boolean) = Unit
}

class RequestConfiguration(val testDeviceIds: List<String>) {
    fun toBuilder() = Builder(testDeviceIds)

    class Builder(private var testDeviceIds: List<String>) {
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = mutableMapOf<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }
        fun build() = AdRequest(extras.toMap())
    }
}

class LoadAdError(val code: Int, val message: String) {
    companion object {
        const val NO_FILL = 3
    }
}

abstract class AdListener {
    open fun onAdLoaded() = Unit
    open fun onAdFailedToLoad(error: LoadAdError) = Unit
}

class AdValue(val valueMicros: Long, val currencyCode: String)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

private fun deliverNoFill(listener: AdListener?) {
    Handler(Looper.getMainLooper()).post {
        listener?.onAdFailedToLoad(LoadAdError(LoadAdError.NO_FILL, "No fill"))
    }
}

class AdLoader private constructor(private val listener: AdListener?) {
    fun loadAd(request: AdRequest) = deliverNoFill(listener)

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null
        // The loaded-ad callback and the options are dropped here, whereas the real builder
        // registers them for the load.
        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = this
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun withAdListener(adListener: AdListener) = apply { listener = adListener }
        fun build() = AdLoader(listener)
    }
}

/**
 * Banner sizes: the standard 320x50 banner, or 728x90 where the width allows it.
 */
class AdSize(val width: Int, val height: Int) {
    fun getHeightInPixels(context: Context): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics
    ).toInt()

    companion object {
        // Heights are fixed at 50 or 90 here, whereas the real SDK works out the adaptive height
        // for the device.
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, widthDp: Int): AdSize =
            if (widthDp >= 728) AdSize(widthDp, 90) else AdSize(widthDp, 50)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) = deliverNoFill(adListener)

    fun pause() = Unit

    fun resume() = Unit

    fun destroy() {
        adListener = null
    }
}
