package com.garlano.mytuner.dataprovider.db.objects

/**
 * Where the user is, in degrees.
 */
data class UserLocation(val latitude: Double, val longitude: Double)
