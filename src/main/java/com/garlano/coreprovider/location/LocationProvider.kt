package com.garlano.coreprovider.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat

interface LocationProvider {
    /**
     * Calls onSuccess with the last known location, or onError when there is none to read.
     */
    fun getLastLocation(onSuccess: (Location) -> Unit, onError: ((Exception) -> Unit)?)

    companion object {
        // Either permission is enough; with coarse only, the location is less precise.
        fun hasPermission(context: Context): Boolean =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
    }
}
