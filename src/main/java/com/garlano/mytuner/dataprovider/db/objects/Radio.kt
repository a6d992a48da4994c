package com.garlano.mytuner.dataprovider.db.objects

import android.location.Location
import com.garlano.ituner.MyApplication
import java.util.Locale

/**
 * A station of the catalogue. The coordinates are null for a station that has none, the region for a
 * national one.
 */
data class Radio(
    val id: Long,
    override val title: String,
    override val imageURL: String,
    override val streamURL: String,
    val subtitle: String,
    val regionId: Long?,
    val latitude: Double?,
    val longitude: Double?
) : UserSelectable, Playable {

    override val objectId: Long get() = id
    override val mediaID: String get() = "radio/$id"

    /**
     * The station's own subtitle, and its distance when both places are known.
     */
    override fun getSubTitle(location: UserLocation?): String {
        val km = distanceKm(location) ?: return subtitle
        // Locale.US fixes the number format. %.0f rounds, so 12.6 km shows as "13 km".
        return String.format(Locale.US, "%s · %.0f km", subtitle, km)
    }

    fun distanceKm(location: UserLocation?): Float? {
        // If either place is unknown there is no distance, and the subtitle stays plain.
        if (location == null || latitude == null || longitude == null) return null
        val result = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, latitude, longitude, result)
        // distanceBetween fills meters, so 12,600 m becomes 12.6 km.
        return result[0] / 1000f
    }

    companion object {
        fun get(id: Long): Radio? =
            MyApplication.instance.daoSession.radios("id = ?", arrayOf(id.toString())).firstOrNull()
    }
}
