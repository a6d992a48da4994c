/*
 * Read-only view of a location fix in which each optional measurement has a has-check. Default
 * methods derive speed, a geohash and a JSON string, and the companion parses a single location
 * back from JSON.
 */
package com.zalrobex.sdk.core.domain.controller.data.location

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.JsonParser
import com.zalrobex.weplansdk.JsonParserProvider
import com.zalrobex.weplansdk.LocationClient
import com.zalrobex.weplansdk.LocationDistance
import com.fonfon.kgeohash.GeoHash
import com.google.gson.reflect.TypeToken
import kotlin.math.abs
import kotlin.math.max

interface LocationReadable {
    val latitude: Double
    val longitude: Double
    val accuracy: Float
    fun hasAccuracy(): Boolean
    val altitude: Double
    fun hasAltitude(): Boolean
    val verticalAccuracy: Float
    fun hasVerticalAccuracy(): Boolean
    val speedInMetersPerSecond: Float
    fun hasSpeed(): Boolean
    val bearing: Float
    fun hasBearing(): Boolean
    val bearingAccuracyDegrees: Float
    fun hasBearingAccuracy(): Boolean
    val time: Long
    val date: WeplanDate
    val client: LocationClient
    val provider: String

    /**
     * Returns the reported speed when present; otherwise it is distance over elapsed time, e.g.
     * 100 m apart and 20000 ms apart gives 20 s and 5 m/s.
     */
    fun getSpeed(previousLocation: LocationReadable): Float {
        // Seconds between the dates, the millisecond gap clamped to at least 1 so two locations
        // with the same date never divide by zero.
        val elapsedSeconds = max(1L, abs(this.date.millis - previousLocation.date.millis)) / 1000f
        return if(this.hasSpeed()) {
            this.speedInMetersPerSecond
        } else {
            LocationDistance.distanceBetween(this, previousLocation) / elapsedSeconds
        }
    }

    /**
     * The level is passed to GeoHash as its precision, and the string form of the hash is
     * returned.
     */
    fun getGeoHash(level: Int): String {
        return GeoHash(latitude, longitude, level).toString()
    }

    /**
     * Serializes through the companion's lazily created parser.
     */
    fun toJsonString(): String = parser.toJson(this)

    val isValid: Boolean

    companion object {

        private val parserLazy = lazy { JsonParserProvider.getJsonParser<LocationReadable>() }
        private val listTypeToken = object: TypeToken<List<LocationReadable>>(){}
        private val parser: JsonParser<LocationReadable> get() = parserLazy.value

        /**
         * A null input returns null without creating the parser.
         */
        fun fromJson(json: String?): LocationReadable? {
            return json?.let { parser.fromJson(it) }
        }
    }
}
