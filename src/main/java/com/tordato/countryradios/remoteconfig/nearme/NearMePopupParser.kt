/*
 * Builds NearMePopupRemoteConfig from JSON; a missing key, a non-integer value or a location code
 * with no matching NearMePopupLocation throws rather than defaulting.
 */
package com.tordato.countryradios.remoteconfig.nearme

import org.json.JSONObject

object NearMePopupParser {

    fun parse(json: String): NearMePopupRemoteConfig {
        val root = JSONObject(json)
        val popupLocationCode = root.getInt("popup_location")
        val showAtSession = root.getInt("show_at_session")
        val popupLocation = NearMePopupLocation.values().first { it.code == popupLocationCode }
        return NearMePopupRemoteConfig(popupLocation, showAtSession)
    }
}
