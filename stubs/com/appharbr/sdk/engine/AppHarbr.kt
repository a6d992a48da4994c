// Stand-in for the AppHarbr SDK (an ad-quality service the registry does not serve), with the members
// the app calls. It initialises at once and, having no ad-quality rules, blocks no ad.
package com.appharbr.sdk.engine

import android.app.Application
import com.appharbr.sdk.configuration.AHSdkConfiguration
import com.appharbr.sdk.engine.listeners.OnAppHarbrInitializationCompleteListener

enum class AdSdk {
    ADMOB
}

enum class AdStateResult {
    VERIFIED,
    BLOCKED
}

enum class InitializationFailureReason {
    INVALID_API_KEY
}

class AdVerificationResult(val adStateResult: AdStateResult, val blockReasons: List<String>)

object AppHarbr {
    private var configuration: AHSdkConfiguration? = null

    fun initialize(
        application: Application,
        configuration: AHSdkConfiguration,
        listener: OnAppHarbrInitializationCompleteListener
    ) {
        if (configuration.apiKey.isBlank()) {
            listener.onFailure(InitializationFailureReason.INVALID_API_KEY)
        } else {
            this.configuration = configuration
            listener.onSuccess()
        }
    }

    fun shouldBlockNativeAd(adSdk: AdSdk, ad: Any, adUnitId: String): AdVerificationResult =
        if (configuration?.debug?.blockAll == true) {
            AdVerificationResult(AdStateResult.BLOCKED, listOf("debug: block all"))
        } else {
            AdVerificationResult(AdStateResult.VERIFIED, emptyList())
        }
}
