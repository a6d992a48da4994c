/*
 * Holds where the location-permission popup appears and from which session on, maps each location
 * to its analytics test branch, and decides whether a given screen should ask now.
 */
package com.tordato.countryradios.remoteconfig.nearme

import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.usagetracker.AppUsageTrackerModule

data class NearMePopupRemoteConfig(
    val popupLocation: NearMePopupLocation,
    val showAtSession: Int
) {
    val doNotShow: Boolean get() = popupLocation == NearMePopupLocation.DO_NOT_SHOW

    companion object {
        val DEFAULT = NearMePopupRemoteConfig(
            popupLocation = NearMePopupLocation.AFTER_PLAY,
            showAtSession = 0
        )
    }
}

fun NearMePopupLocation.toAnalytics(): AnalyticsManager2.LocationPermissionTestBranch = when (this) {
    NearMePopupLocation.DO_NOT_SHOW -> AnalyticsManager2.LocationPermissionTestBranch.NO_POPUP
    NearMePopupLocation.SHOW_AT_MAIN_ACTIVITY -> AnalyticsManager2.LocationPermissionTestBranch.POPUP_AT_MAIN_ACTIVITY
    NearMePopupLocation.SHOW_AT_TAB_NEAR_ME -> AnalyticsManager2.LocationPermissionTestBranch.POPUP_INSIDE_NEAR_ME
    NearMePopupLocation.AFTER_PLAY -> AnalyticsManager2.LocationPermissionTestBranch.AFTER_PLAY
}

/**
 * This is true only at the configured location once the session count reaches showAtSession. With
 * showAtSession 3, a count of 2 gives false and 3 gives true.
 */
fun NearMePopupRemoteConfig.shouldRequestLocationPermission(
    location: NearMePopupLocation,
    appUsage: AppUsageTrackerModule
): Boolean = popupLocation == location && appUsage.sessionsCount >= showAtSession
