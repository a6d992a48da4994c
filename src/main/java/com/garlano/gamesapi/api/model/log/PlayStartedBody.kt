/*
 * Describes the JSON body of a play-started log event, using Moshi annotations to map Kotlin
 * property names to snake_case keys. It carries the playable's identity and outcome, app and
 * device details, and click counters for the top and bottom navigation tabs. Flags such as debug,
 * success and favorite are sent as Int, not Boolean.
 */
package com.garlano.gamesapi.api.model.log

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayStartedBody(
    @Json(name = "is_debug") val isDebug: Int,
    @Json(name = "app_id") val appId: String,
    @Json(name = "platform") val platform: Int,
    @Json(name = "play_type") val playableType: Int,
    @Json(name = "played_id") val playableId: String,
    @Json(name = "success") val playableSuccess: Int,
    @Json(name = "foreground_time") val foregroundBeforePlaySeconds: Long,
    @Json(name = "app_version") val appVersion: String,
    @Json(name = "device_udid") val deviceUdid: String,
    @Json(name = "search_terms") val searchTerms: String?,
    @Json(name = "is_favorite") val playableIsFavorite: Int,
    @Json(name = "interstitials_played") val interstitialsDisplayed: Int,
    @Json(name = "top_stations_clicks") val topStationsClicks: Int,
    @Json(name = "top_recents_clicks") val topRecentsClicks: Int,
    @Json(name = "top_favorites_clicks") val topFavoritesClicks: Int,
    @Json(name = "top_near_me_clicks") val topNearMeClicks: Int,
    @Json(name = "top_customs_clicks") val topCustomTabsClicks: Int,
    @Json(name = "bottom_home_clicks") val bottomHomeClicks: Int,
    @Json(name = "bottom_stations_clicks") val bottomStationsClicks: Int,
    @Json(name = "bottom_nationals_clicks") val bottomNationalsClicks: Int,
    @Json(name = "bottom_regionals_clicks") val bottomRegionalsClicks: Int,
    @Json(name = "bottom_favorites_clicks") val bottomFavoritesClicks: Int,
    @Json(name = "bottom_podcasts_clicks") val bottomPodcastsClicks: Int,
    @Json(name = "bottom_preferences_clicks") val bottomPreferencesClicks: Int
)
