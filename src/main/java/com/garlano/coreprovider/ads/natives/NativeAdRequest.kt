package com.garlano.coreprovider.ads.natives

import android.content.Context
import android.view.View
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.natives.data.NativeAdViewInflater
import io.reactivex.Maybe

/**
 * One network's request for a native ad: it succeeds with the ad's view, or completes empty.
 */
abstract class NativeAdRequest {

    /**
     * The paid listener receives each earning in micros, and viewInflater supplies the layout the
     * ad fills.
     */
    abstract fun load(
        context: Context,
        flagNonPersonalized: Boolean?,
        viewInflater: NativeAdViewInflater,
        paidEventListener: AdsPaidEventListener
    ): Maybe<LoadSuccess>

    class LoadSuccess(val nativeRootView: View)
}
