package com.garlano.coreprovider.location

import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationServices

class LocationProviderImpl(private val context: Context) : LocationProvider {

    override fun getLastLocation(onSuccess: (Location) -> Unit, onError: ((Exception) -> Unit)?) {
        // Without permission the fused client is never queried and only onError is called.
        if (LocationProvider.hasPermission(context)) {
            val client = LocationServices.getFusedLocationProviderClient(context)
            // The success listener may receive a null location when none is cached.
            client.lastLocation
                    .addOnSuccessListener { location -> onSuccess(location) }
                    .addOnFailureListener { exception ->
                        onError?.invoke(exception)
                    }
        } else {
            onError?.invoke(RuntimeException("Location permissions were not granted"))
        }
    }
}
