/*
 * Holds the ad configurations and an ordered list of network nicknames, and leaves building each
 * interstitial to subclasses. Assigning currentNetworksOrder runs it through validation, which
 * drops nicknames that have no configuration. Subclasses call throwNotSupported for SDK types they
 * cannot build.
 */
package com.garlano.coreprovider.ads.interstitials.factory

import com.garlano.coreprovider.ads.domain.InterstitialAdsConfiguration
import com.garlano.coreprovider.ads.interstitials.InterstitialBase

abstract class InterstitialFactory(
    val configurations: List<InterstitialAdsConfiguration>,
    val defaultNetworksOrder: List<String>
) {

    /**
     * The initial value skips the setter, so the default order is used unvalidated.
     */
    var currentNetworksOrder: List<String> = defaultNetworksOrder
        set(newOrder) {
            field = validateNetworksOrder(newOrder)
        }

    @Throws(IllegalArgumentException::class)
    abstract fun createInterstitial(nickname: String): InterstitialBase

    init {
        // Looks up each default network in the configurations; the result isn't used
        defaultNetworksOrder.forEach { network ->
            configurations.asSequence().any { it.nickname == network }
        }
    }

    // We only keep the known networks, and just restore defaults
    // if none of them is left
    private fun validateNetworksOrder(networksOrder: List<String>): List<String> {
        if (networksOrder.isEmpty()) return defaultNetworksOrder
        // The filter keeps the caller's order and any duplicates. With configurations "a" and "b",
        // the list ["c","b","a"] becomes ["b","a"].
        val ordered = networksOrder.asSequence()
            .filter { network ->
                configurations.asSequence().any { it.nickname == network }
            }.toList()
        return ordered.takeIf { it.isNotEmpty() } ?: defaultNetworksOrder
    }

    /**
     * Declared as a member extension, so it can only be called inside a factory's scope.
     */
    fun InterstitialAdsConfiguration.throwNotSupported(): Nothing {
        throw IllegalArgumentException(
            "Network '$nickname' with type=${this.adSdk} isn't supported by this factory"
        )
    }
}
