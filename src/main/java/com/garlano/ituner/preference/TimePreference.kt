package com.garlano.ituner.preference

/**
 * A time of day stored as "hour:minute", unpadded ("7:5" is 07:05), as the alarm dialog writes it.
 */
object TimePreference {

    /**
     * Without a colon, both parts read the whole string; a non-number throws
     * NumberFormatException.
     */
    fun getHour(time: String): Int = time.substringBefore(':').trim().toInt()

    fun getMinute(time: String): Int = time.substringAfter(':').trim().toInt()
}
