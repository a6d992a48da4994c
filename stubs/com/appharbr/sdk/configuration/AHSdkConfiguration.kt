// Stand-in for the AppHarbr SDK (an ad-quality service the registry does not serve): its settings.
package com.appharbr.sdk.configuration

class AHSdkDebug(val enabled: Boolean) {
    var blockAll = false
        private set

    fun withBlockAll(blockAll: Boolean) = apply { this.blockAll = enabled && blockAll }
}

class AHSdkConfiguration private constructor(
    val apiKey: String,
    val debug: AHSdkDebug,
    val muteAd: Boolean,
    val interstitialAdTimeLimitSeconds: Int?
) {
    class Builder(private val apiKey: String) {
        private var debug = AHSdkDebug(false)
        private var muteAd = false
        private var interstitialAdTimeLimit: Int? = null

        fun withDebugConfig(debug: AHSdkDebug) = apply { this.debug = debug }
        fun withMuteAd(muteAd: Boolean) = apply { this.muteAd = muteAd }
        fun withInterstitialAdTimeLimit(seconds: Int) = apply { interstitialAdTimeLimit = seconds }
        fun build() = AHSdkConfiguration(apiKey, debug, muteAd, interstitialAdTimeLimit)
    }
}
