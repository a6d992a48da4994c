/*
 * Turns the GeoTruth SDK on or off at app start based on the remote config flag INIT_GEOTRUTH_SDK.
 * When no value fetched from the remote source exists, the SDK is left untouched.
 * remoteShouldInitSdk counts a value only if its key is present and its source is remote, the same
 * check OpenSignalWrapper makes.
 */
package com.tordato.geotruth

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import de.geo.truth.external.GeoTruth

object GeotruthWrapper {

    fun onApplicationCreated() {
        when (remoteShouldInitSdk()) {
            null -> {}
            true -> GeoTruth.enable()
            false -> GeoTruth.disable()
        }
    }

    // returns:
    // null if the value was not fetched from remote config
    // otherwise the remote config value
    fun remoteShouldInitSdk(): Boolean? {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val allValues = remoteConfig.getAll()
        val shouldInitSdk = remoteConfig.getValue("INIT_GEOTRUTH_SDK")
        val remoteValueIsValid = allValues.containsKey("INIT_GEOTRUTH_SDK") && shouldInitSdk.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
        return if (!remoteValueIsValid) {
            null
        } else {
            shouldInitSdk.asBoolean()
        }
    }
}
