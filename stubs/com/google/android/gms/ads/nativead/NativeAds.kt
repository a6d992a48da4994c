// Stand-in for Google Mobile Ads' native ads (an ad service the registry does not serve), with the
// members the app calls. Its AdLoader never delivers a NativeAd, so none is ever created.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.OnPaidEventListener

abstract class NativeAd {
    abstract val icon: Image?
    abstract val headline: String?
    abstract val body: String?
    abstract val advertiser: String?
    abstract val callToAction: String?
    abstract val price: String?
    abstract val mediaContent: Any?

    abstract fun setOnPaidEventListener(listener: OnPaidEventListener?)

    abstract fun destroy()

    abstract class Image {
        abstract val drawable: Drawable?
        abstract val uri: Uri?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

class NativeAdOptions private constructor(val adChoicesPlacement: Int) {
    class Builder {
        private var placement = ADCHOICES_TOP_RIGHT
        fun setAdChoicesPlacement(adChoicesPlacement: Int) = apply { placement = adChoicesPlacement }
        fun build() = NativeAdOptions(placement)
    }

    companion object {
        const val ADCHOICES_TOP_RIGHT = 1
    }
}

class MediaView(context: Context) : View(context)

class NativeAdView(context: Context) : FrameLayout(context) {
    /**
     * Setting the ad only stores it here, whereas the real view registers the ad with its asset
     * views for clicks and impressions.
     */
    var nativeAd: NativeAd? = null
    var iconView: View? = null
    var headlineView: View? = null
    var callToActionView: View? = null
    var priceView: View? = null
    private var mediaView: MediaView? = null

    fun setMediaView(view: MediaView?) {
        mediaView = view
    }
}
