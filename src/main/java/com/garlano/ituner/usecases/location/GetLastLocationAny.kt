package com.garlano.ituner.usecases.location

import android.location.LocationManager
import com.garlano.coreprovider.location.LocationProvider
import com.garlano.ituner.MyApplication
import com.garlano.ituner.location.MytunerLocationManager
import com.garlano.mytuner.dataprovider.db.objects.UserLocation

/**
 * The newest location that any provider, or the app's last location update, knew; null without a
 * location permission or fix.
 */
object GetLastLocationAny {

    operator fun invoke(): UserLocation? {
        val context = MyApplication.instance
        // Without location permission there is nothing to read, so return null before touching the
        // manager.
        if (!LocationProvider.hasPermission(context)) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // The fix with the newest time wins, whichever provider gave it. With no fixes at all,
        // maxByOrNull gives null.
        return try {
            (manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) } + listOfNotNull(MytunerLocationManager.lastLocation))
                .maxByOrNull { it.time }?.let { UserLocation(it.latitude, it.longitude) }
        } catch (e: SecurityException) {
            // Permission can be revoked between the check and the query, which then throws.
            null
        }
    }
}
