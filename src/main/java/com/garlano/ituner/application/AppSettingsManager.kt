package com.garlano.ituner.application

/**
 * Whether the user bought the app, as billing last reported it; paid users get no ads.
 */
object AppSettingsManager {
    /**
     * JvmStatic lets Java call AppSettingsManager.setPaid without INSTANCE; false until billing
     * reports.
     */
    @JvmStatic
    var isPaid: Boolean = false

    @JvmStatic
    fun isFree(): Boolean = !isPaid
}
