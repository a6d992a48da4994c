/*
 * Maps each user action to a fixed event name and hands it to the AnalyticsService through log,
 * which packs string parameters into a Bundle. Enum values are sent by name, so renaming a
 * constant changes what is logged. The listing type goes out as a user property rather than an
 * event.
 */
package com.garlano.ituner.analytics2

import android.os.Bundle
import com.garlano.coreprovider.analytics.AnalyticsService

/**
 * The app's analytics events, logged through the analytics service.
 */
class AnalyticsManager2(private val service: AnalyticsService) {

    /**
     * What the user clicked first in the first session.
     */
    enum class FirstSessionClicks {
        /**
         * Logged by their exact names as the item parameter.
         */
        Search,
        HomeOrNationals,
        StationsList,
        RegionList,
        Podcasts,
        Favorites,
        Preferences,
    }

    /**
     * Where the location permission was asked, from the remote config.
     */
    enum class LocationPermissionTestBranch {
        /**
         * Logged by their exact names as the branch parameter.
         */
        NO_POPUP,
        POPUP_AT_MAIN_ACTIVITY,
        POPUP_INSIDE_NEAR_ME,
        AFTER_PLAY,
    }

    fun clickedHome() = log("clicked_home")

    fun clickedStations() = log("clicked_stations")

    fun clickedNationals() = log("clicked_nationals")

    fun clickedRegionals() = log("clicked_regionals")

    fun clickedPodcasts() = log("clicked_podcasts")

    fun clickedFavorites() = log("clicked_favorites")

    fun clickedSettings() = log("clicked_settings")

    /**
     * For example FirstSessionClicks.Search logs first_session_click with item=Search.
     */
    fun firstSessionAnyClick(click: FirstSessionClicks) = log("first_session_click", "item" to click.name)

    fun firstSessionFirstClickSearch() = log("first_session_first_click_search")

    fun firstSessionFirstClickInRegions() = log("first_session_first_click_regions")

    fun permissionLocationGranted(branch: LocationPermissionTestBranch) =
        log("permission_location_granted", "branch" to branch.name)

    fun permissionLocationRejected(branch: LocationPermissionTestBranch) =
        log("permission_location_rejected", "branch" to branch.name)

    /**
     * Set through setUserProperty, not logged as an event.
     */
    fun setCurrentListingType(isGrid: Boolean) = service.setUserProperty("listing_type", if (isGrid) "grid" else "list")

    fun viewedRegionDetail() = log("viewed_region_detail")

    fun listenedOver5Hours() = log("listened_over_5_hours")

    fun listenedOver10Hours() = log("listened_over_10_hours")

    private fun log(event: String, vararg params: Pair<String, String>) {
        // Without parameters the service gets a null Bundle, not an empty one; each pair becomes a
        // string entry, and a repeated key keeps its last value.
        val arguments = if (params.isEmpty()) null else Bundle().apply {
            params.forEach { (key, value) -> putString(key, value) }
        }
        service.logEvent(event, arguments)
    }
}
