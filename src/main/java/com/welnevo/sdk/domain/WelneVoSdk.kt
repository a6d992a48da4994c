// Stand-in for the entry of the measurement SDK (com.welnevo), whose core is not in the files, with the
// members the app calls. It measures nothing; it keeps whether the app initialised it and whether data
// collection is on, the latter in its own preferences as the SDK keeps it across launches.
package com.welnevo.sdk.domain

import android.app.Application
import android.content.Context

object WelneVoSdk {
    private const val PREFERENCES = "welnevo_sdk"
    private const val KEY_DATA_COLLECTION = "data_collection_enabled"

    var isInitialized = false
        private set

    fun initialize(application: Application, apiKey: String) {
        // An empty key leaves the SDK uninitialised; a later call with a key sets it.
        isInitialized = apiKey.isNotEmpty()
    }

    /**
     * Off until startDataCollection is called; the value is kept across launches.
     */
    fun isDataCollectionEnabled(application: Application): Boolean =
        preferences(application).getBoolean(KEY_DATA_COLLECTION, false)

    fun startDataCollection(application: Application) {
        // apply writes to disk later, but an immediate read already sees the new value.
        preferences(application).edit().putBoolean(KEY_DATA_COLLECTION, true).apply()
    }

    fun stopDataCollection(application: Application) {
        preferences(application).edit().putBoolean(KEY_DATA_COLLECTION, false).apply()
    }

    private fun preferences(application: Application) =
        application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
