/*
 * Calls FusedLocationProviderClient methods through Java reflection on a client passed as Any,
 * looking each method up by name and parameter types at call time. Any exception from lookup or
 * invocation is logged and swallowed, so callers see a null Task or simply get no location updates
 * instead of a throw.
 */
package com.welnevo

import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Task

class GooglePlayLocationReflection {
    fun fetchLastLocation(fusedLocationClient: Any): Task<Location>? {
        var locationTask: Task<Location>? = null
        try {
            val getLastLocationMethod =
                FusedLocationProviderClient::class.java.getMethod("getLastLocation")
            // The cast to Task<Location> is unchecked, and the null default is returned when
            // lookup or invocation fails.
            locationTask = getLastLocationMethod.invoke(fusedLocationClient) as Task<Location>
        } catch (e: Exception) {
            Logger.logException("GooglePlayServicesLocationReflection", e)
        }
        return locationTask
    }

    fun startLocationUpdates(
        fusedLocationClient: Any,
        locationRequest: LocationRequest,
        locationCallback: LocationCallback,
        looper: Looper
    ) {
        try {
            val requestLocationUpdatesMethod = FusedLocationProviderClient::class.java.getMethod(
                    "requestLocationUpdates",
                    LocationRequest::class.java,
                    LocationCallback::class.java,
                    Looper::class.java
                )
            // The looper argument decides which thread's message queue the callback is delivered
            // on.
            requestLocationUpdatesMethod.invoke(fusedLocationClient, locationRequest, locationCallback, looper)
        } catch (e: Exception) {
            Logger.logException("GooglePlayServicesLocationReflection", e)
        }
    }
}
