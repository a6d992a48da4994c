// Stand-in for the PubMatic OpenWrap SDK (an ad network the registry does not serve): it keeps the
// application info that the app hands it.
package com.pubmatic.sdk.common

import com.pubmatic.sdk.common.models.POBApplicationInfo

object OpenWrapSDK {
    var applicationInfo: POBApplicationInfo? = null
        private set

    @JvmStatic
    fun setApplicationInfo(info: POBApplicationInfo) {
        applicationInfo = info
    }
}
