/*
 * Fetches the device's last known location through the fused location client and reports the
 * result through callbacks. It passes the location on success, and an exception when permission is
 * missing, no location is cached or the task fails.
 */
package com.garlano.coreprovider.location

import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationServices

class LocationProviderImpl(private val context: Context) : LocationProvider {

    override fun getLastLocation(onSuccess: (Location) -> Unit, onError: ((Exception) -> Unit)?) {
        // Without permission the client is never queried and onError runs at once. Because onError
        // is optional, the error may go unobserved.
        if (LocationProvider.hasPermission(context)) {
            val client = LocationServices.getFusedLocationProviderClient(context)
            // The success listener receives a null location when none is cached: that is an error.
            client.lastLocation
                    .addOnSuccessListener { location ->
                        if (location != null) onSuccess(location)
                        else onError?.invoke(RuntimeException("No last location"))
                    }
                    .addOnFailureListener { exception ->
                        onError?.invoke(exception)
                    }
        } else {
            onError?.invoke(RuntimeException("Location permissions were not granted"))
        }
    }
}
