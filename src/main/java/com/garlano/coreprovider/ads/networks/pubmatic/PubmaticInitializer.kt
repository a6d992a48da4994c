/*
 * Registers the app's store address with the OpenWrap SDK at init; the two consent updates accept
 * their arguments but have no effect, and the suppressions keep those unused parameters from
 * raising warnings.
 */
package com.garlano.coreprovider.ads.networks.pubmatic

import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBApplicationInfo
import java.net.URL

object PubmaticInitializer {

    fun init(appStoreURL: String) {
        val applicationInfo = POBApplicationInfo()

        // java.net.URL throws MalformedURLException for a string that is not a valid URL, so init
        // fails before anything reaches the SDK.
        applicationInfo.setStoreURL(URL(appStoreURL))

        OpenWrapSDK.setApplicationInfo(applicationInfo)
    }

    @Suppress("UNUSED_PARAMETER", "RedundantSuppression")
    fun updateGdprConsent(enforceGdpr: Boolean, tcString: String) {
        //nothing to do
    }

    @Suppress("UNUSED_PARAMETER", "RedundantSuppression")
    fun updateLegacyConsent(allowPersonalized: Boolean) {
        //nothing to do
    }
}
