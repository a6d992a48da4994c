// Stand-in for the AppHarbr SDK (an ad-quality service the registry does not serve).
package com.appharbr.sdk.engine.listeners

import com.appharbr.sdk.engine.InitializationFailureReason

interface OnAppHarbrInitializationCompleteListener {
    fun onSuccess()

    fun onFailure(reason: InitializationFailureReason)
}
