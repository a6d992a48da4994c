package com.garlano.ituner.utils

/**
 * Small helpers on time.
 */
object Utils {

    /**
     * Integer division truncates, so 1,999 ms after the epoch gives 1 second.
     */
    fun getCurrentTimeInSeconds(): Long = System.currentTimeMillis() / 1000

    /**
     * A duration in whole minutes, such as "15 min" for 900 seconds.
     */
    fun makeDurationMinutesString(seconds: Int): String = "${seconds / 60} min"
}
