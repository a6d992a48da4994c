// Stand-in for the PubMatic OpenWrap SDK (an ad network the registry does not serve).
package com.pubmatic.sdk.common.models

import java.net.URL

class POBApplicationInfo {
    var storeURL: URL? = null
        private set

    fun setStoreURL(url: URL) {
        storeURL = url
    }
}
