package com.garlano.ituner.preference

import java.util.Locale

/**
 * App-wide settings.
 */
object Preferences {

    /**
     * The country of the device's locale, as an ISO 3166 code such as "BR".
     */
    fun getDefaultCountryCode(): String = Locale.getDefault().country
}
