/*
 * Loads one native ad by trying each network in the factory's current order, one after another,
 * and stops at the first that succeeds. concatMap starts a network's load only after the previous
 * one finishes. Failures become empty, and firstElement disposes the rest after a success. When
 * every network fails, the Maybe completes with no value.
 */
package com.garlano.coreprovider.ads.natives

import android.content.Context

import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.natives.data.NativeAdViewInflater
import com.garlano.coreprovider.ads.natives.factory.NativeAdsFactory

import io.reactivex.Maybe
import io.reactivex.Observable

import timber.log.Timber

internal class NativeWrapper(
    private val nativeAdsFactory: NativeAdsFactory,
    private val paidEventListener: AdsPaidEventListener
) {

    /**
     * The order list is read when this is called, not at subscription.
     */
    fun loadAd(
        context: Context,
        flagNonPersonalized: Boolean?,
        viewInflater: NativeAdViewInflater
    ): Maybe<NativeAdRequest.LoadSuccess> =
        Observable
            .fromIterable(nativeAdsFactory.currentNetworksOrder)
            .concatMap { network ->
                try {
                    // The load's errors turn into empty, so the next network is tried instead.
                    nativeAdsFactory
                        .createNative(network)
                        .load(context, flagNonPersonalized, viewInflater, paidEventListener)
                        .toObservable()
                        .onErrorResumeNext(Observable.empty())
                } catch (e: Exception){
                    // This catches exceptions thrown synchronously while creating or starting a
                    // request, and falls through to the next network.
                    Timber.tag("NativeWrapper").w("Error while loading native from $network")
                    Observable.empty()
                }
            }
            .firstElement()
}
