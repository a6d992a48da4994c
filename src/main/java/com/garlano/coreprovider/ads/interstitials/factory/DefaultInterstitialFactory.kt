/*
 * Builds an interstitial for a configured nickname, giving AdMob configurations an AdMob
 * interstitial and rejecting Huawei ones through the base class helper.
 */
package com.garlano.coreprovider.ads.interstitials.factory

import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.InterstitialAdsConfiguration
import com.garlano.coreprovider.ads.interstitials.AdMobInterstitial
import com.garlano.coreprovider.ads.interstitials.InterstitialBase

class DefaultInterstitialFactory(
    configurations: List<InterstitialAdsConfiguration>,
    defaultNetworksOrder: List<String>,
    private val enableAppHarbr: () -> Boolean
) : InterstitialFactory(configurations, defaultNetworksOrder) {

    override fun createInterstitial(nickname: String): InterstitialBase {
        // The first configuration whose nickname matches wins, and an unmatched nickname throws,
        // as the base class declares.
        val configuration = configurations.find { it.nickname == nickname } ?: throw IllegalArgumentException("Unknown network '$nickname'")
        return when (configuration.adSdk) {
            // The flag lambda is called on every creation, so a changed value applies to later
            // interstitials.
            AdSdkNetwork.ADMOB -> AdMobInterstitial(configuration, enableAppHarbr())
            // throwNotSupported returns Nothing, so this branch type-checks.
            AdSdkNetwork.HUAWEI -> configuration.throwNotSupported()
        }
    }
}
