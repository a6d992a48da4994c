package com.garlano.ituner.usecases.location

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.objects.UserLocation

/**
 * The newest location that any provider last knew, or null without a location permission or fix.
 */
object GetLastLocationAny {

    operator fun invoke(): UserLocation? {
        val context = MyApplication.instance
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }?.let { UserLocation(it.latitude, it.longitude) }
        } catch (e: SecurityException) {
            null
        }
    }
}
