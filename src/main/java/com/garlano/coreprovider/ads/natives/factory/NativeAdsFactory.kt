/*
 * Builds native ad requests from a list of network configurations. The list order is the order of
 * nicknames in currentNetworksOrder, and createNative looks a nickname up and wraps its
 * configuration in an AdMob request.
 */
package com.garlano.coreprovider.ads.natives.factory

import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.natives.NativeAdRequest
import com.garlano.coreprovider.ads.natives.admob.AdMobNativeAdRequest

/**
 * Creates the native ad requests of the configured networks, in their order.
 */
internal class NativeAdsFactory(
    private val configurations: List<SimpleAdsConfiguration>,
    private val enableAppHarbr: () -> Boolean
) {
    /**
     * Computed anew on each read, one nickname per configuration, duplicates kept.
     */
    val currentNetworksOrder: List<String>
        get() = configurations.map { it.nickname }

    @Throws(IllegalArgumentException::class)
    fun createNative(network: String): NativeAdRequest {
        // find takes the first configuration with that nickname, so a repeated nickname never
        // reaches later entries.
        val configuration = configurations.find { it.nickname == network }
            ?: throw IllegalArgumentException("Unknown network '$network'")
        // enableAppHarbr is called at each creation, so a change in its answer applies to the next
        // request.
        return AdMobNativeAdRequest(configuration, enableAppHarbr())
    }
}
