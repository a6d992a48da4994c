// Stand-in for the Mintegral SDK (an ad network the registry does not serve): it keeps the consent
// status that the app hands it.
package com.mbridge.msdk.out

import android.content.Context

class MBridgeSDK {
    var consentStatus: Int? = null
        private set

    fun setConsentStatus(context: Context, status: Int) {
        consentStatus = status
    }
}

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    @JvmStatic
    fun getMBridgeSDK(): MBridgeSDK = sdk
}
