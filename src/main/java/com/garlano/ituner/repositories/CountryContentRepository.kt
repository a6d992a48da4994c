package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.Region

/**
 * The stations and regions of the catalogue. A limit below zero means all of them.
 */
class CountryContentRepository(
    private val getLastLocation: GetLastLocationAny,
    private val daoSession: DaoSession = MyApplication.instance.daoSession
) {

    /**
     * The region's stations, nearest first when the user's location is known, else in rank order.
     */
    fun getStationsFromRegion(regionId: Long, limit: Int): List<Radio> {
        val stations = daoSession.radios("region_id = ?", arrayOf(regionId.toString()))
        // The location is read once per call.
        val location = getLastLocation()
        val ordered = if (location == null) stations
        else stations.sortedBy { it.distanceKm(location) ?: Float.MAX_VALUE }
        return ordered.limit(limit)
    }

    /**
     * All stations in the rank the API gave them.
     */
    fun getTopStations(limit: Int): List<Radio> = daoSession.radios(null, null).limit(limit)

    /**
     * The stations of no region, in rank order.
     */
    fun getNationalStations(limit: Int): List<Radio> = daoSession.radios("region_id IS NULL", null).limit(limit)

    fun getRegions(): List<Region> = daoSession.regions()

    /**
     * A limit of 0 gives no stations; any negative limit gives all of them.
     */
    private fun List<Radio>.limit(limit: Int) = if (limit < 0) this else take(limit)
}
