/*
 * Gates a data-collection SDK behind a non-blank API key and the remote config flag
 * INIT_OPENSIGNAL_SDK. remoteShouldInitSdk returns null when no remote-fetched value exists, and
 * each public method then does nothing or returns null. A true flag lets initialization and
 * collection go ahead, and a false flag stops collection. onUserConsentChanged checks consent
 * before the flag, so refused consent stops collection even when the flag is unknown.
 */
package com.tordato.opensignal

import android.app.Application
import com.welnevo.sdk.domain.WelneVoSdk
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object OpenSignalWrapper {

    private const val OPENSIGNAL_API_KEY = "9IRw1DZiMhA3RTxGemkw6gFqSNFw1dtmnBG+drZV4s7obAie+/s3cmN/fa09NJa26EWREg5BqImwJlK6BDmFpk2R1jWy0KOEsztre8vQzsTlSBWA25YXzPo0dF/JDyw+l7yfRwMrRTnbZFoDsI1d+lg+aZ3m6Zm65hdsJFaCvqVVsh7fhX3LidlGbMzh0ZcD9zDj44Ly/qn1HYZWTVic3SerLae2qpNjPQPI23huHiwZmqThYypMsFEMMlHVSp85RGNYXCY8MeaYn8/nHILG66ZTSs7OtlNPUu90YxUR2sh1SC/q9/v7M6jEmDQIgtCL1bZZPeedpdTtC9oqnFA23ClYq7F5KuBg3uGk3mEiwjmGreeiy/rUtxNn6XGARjkkA07SjFLy7XNDDrZRWGVm0y3i4HLl2/3YpIqYfqWqU9slcV0u528j3369BKFe5JL90RoPianvdueLOKopROb+IuGkNrPGQBe0Wko9cfXdrDY5MzzqE+42ewtnpIKrgXs/oVSxmBtgdccAlQps5enW+pUk8wBPTlJ/ZyqKAsWRFBdKNGU/8t41G5K0ok3JGycSF8mSQyXfiP+fO8jY5cVkGBjj3KW62xUe0uVluu38b6A="

    /**
     * TCF purpose IDs that checkGdprConsentAccepted requires to all appear among the user's
     * consented purposes.
     */
    val GDPR_PURPOSES = listOf(1, 8, 10)

    fun onCreateApplication(application: Application) {
        if (OPENSIGNAL_API_KEY.isBlank()) {
            return
        }
        when (remoteShouldInitSdk()) {
            null -> {}
            true -> WelneVoSdk.initialize(application, OPENSIGNAL_API_KEY)
            false -> stopDataCollection(application)
        }
    }

    /**
     * Returns null when the key is blank or the flag was not fetched, false when the flag is off,
     * and otherwise the SDK's own enabled state.
     */
    fun isCollectingData(application: Application): Boolean? {
        if (OPENSIGNAL_API_KEY.isBlank()) {
            return null
        }
        return when (remoteShouldInitSdk()) {
            null -> null
            true -> WelneVoSdk.isDataCollectionEnabled(application)
            false -> false
        }
    }

    fun onUserConsentChanged(application: Application, consented: Boolean) {
        if (OPENSIGNAL_API_KEY.isBlank()) {
            return
        }
        if (!consented) {
            stopDataCollection(application)
            return
        }
        // With consent given, a true flag starts collection, a false flag stops it, and null
        // leaves the SDK as it is.
        when (remoteShouldInitSdk()) {
            null -> {}
            true -> startDataCollection(application)
            false -> stopDataCollection(application)
        }
    }

    // returns:
    // null if the value was not fetched from remote config
    // otherwise the remote config value
    fun remoteShouldInitSdk(): Boolean? {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val allValues = remoteConfig.getAll()
        val shouldInitSdk = remoteConfig.getValue("INIT_OPENSIGNAL_SDK")
        // Both checks must pass; a value served from in-app defaults or the static fallback has a
        // non-remote source, so it yields null.
        val remoteValueIsValid = allValues.containsKey("INIT_OPENSIGNAL_SDK") && shouldInitSdk.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
        return if (!remoteValueIsValid) {
            null
        } else {
            shouldInitSdk.asBoolean()
        }
    }

    fun startDataCollection(application: Application) {
        // Skips the start call when the SDK already reports collection enabled, so repeated
        // consent events do not start it again.
        val alreadyCollectingData = WelneVoSdk.isDataCollectionEnabled(application)
        if (alreadyCollectingData) {
            return
        }
        WelneVoSdk.startDataCollection(application)
    }

    fun stopDataCollection(application: Application) {
        WelneVoSdk.stopDataCollection(application)
    }
}
