/*
 * Holds an optional location-enabled flag, serializes it as JSON, and bases equality and hashing
 * on that one flag.
 */
package com.welnevo

import org.json.JSONObject

internal class LocationSettingsResult(
    val locationEnabled: Boolean?
) {
    fun toJson(): String = JSONObject().apply {
        // A null flag leaves the key out entirely, so toJson then returns an empty object "{}".
        locationEnabled?.let { put("location_enabled", it) }
    }.toString()

    override fun toString(): String = "LocationSettingsResult(locationEnabled=$locationEnabled)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocationSettingsResult) return false
        if (locationEnabled != other.locationEnabled) return false
        return true
    }

    override fun hashCode(): Int = locationEnabled?.hashCode() ?: 0
}
