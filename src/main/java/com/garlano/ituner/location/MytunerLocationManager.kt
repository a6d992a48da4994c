package com.garlano.ituner.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import com.garlano.coreprovider.location.LocationProvider
import com.garlano.coreprovider.location.LocationProviderImpl

/**
 * Asks for the location permission and, once granted, reads the device's last location for the
 * "near me" content.
 */
object MytunerLocationManager {
    /**
     * Both are asked for together; a grant of either one is enough to read the location.
     */
    private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * The location read last, or null before any was read.
     */
    @Volatile
    var lastLocation: Location? = null
        private set

    fun hasCoarseOrFinePermission(context: Context): Boolean = LocationProvider.hasPermission(context)

    /**
     * True when the rationale should be shown for either permission.
     */
    fun needsAnyPermissionRationale(activity: Activity): Boolean =
        PERMISSIONS.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    /**
     * Reads the location, asking for the permission first when it is missing; the answer comes
     * to the activity's onRequestPermissionsResult with requestCode.
     */
    fun triggerLocationUpdate(activity: Activity, requestCode: Int) {
        if (hasCoarseOrFinePermission(activity)) {
            updateLocation(activity)
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode)
        }
    }

    fun onRequestPermissionsResult(activity: Activity, permissions: Array<out String>, grantResults: IntArray) {
        // Coarse alone is enough; when both are denied nothing is read and lastLocation keeps its
        // value.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            updateLocation(activity)
        }
    }

    private fun updateLocation(context: Context) {
        // The application context keeps the activity out of the provider; the callback may write
        // from another thread, hence @Volatile.
        LocationProviderImpl(context.applicationContext).getLastLocation({ lastLocation = it }, null)
    }
}
