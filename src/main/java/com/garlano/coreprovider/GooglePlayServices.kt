package com.garlano.coreprovider

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * All three methods query GoogleApiAvailability fresh on every call; nothing is cached.
 */
object GooglePlayServices {

    // Helper method to check if Google Play Services is available
    @JvmStatic
    fun isAvailable(context: Context): Boolean {
        val resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)

        return resultCode == ConnectionResult.SUCCESS
    }

    // Helper method to get the raw Google Play Services availability result code
    @JvmStatic
    fun getAvailabilityResult(context: Context): Int {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)
    }

    // Helper method to check if Google Play Services is available or updating
    @JvmStatic
    fun exists(context: Context): Boolean {
        val resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)

        return when (resultCode) {
            ConnectionResult.SUCCESS -> true
            ConnectionResult.SERVICE_MISSING -> false
            // An update being required still counts as present, since the services are installed.
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> true
            ConnectionResult.SERVICE_DISABLED -> false
            ConnectionResult.SERVICE_INVALID -> false
            // Updating counts as present because the services will become usable once the update
            // ends.
            ConnectionResult.SERVICE_UPDATING -> true
            // Every code except SUCCESS, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_UPDATING,
            // including unknown ones, counts as absent.
            ConnectionResult.SERVICE_MISSING_PERMISSION -> false
            else -> false
        }
    }
}
