/*
 * Turns an incoming Uri into an AppProxyAction. countryradios links are dispatched by host through
 * parseDeeplink, and http and https links by their first path segment through parseWebLink; any
 * other scheme gives null. Any exception raised while parsing, such as first() on an empty path or
 * a non-numeric id, is logged and turned into null.
 */
package com.tordato.countryradios.parsers.applinks

import android.net.Uri

import com.tordato.countryradios.parsers.model.AppProxyAction

import timber.log.Timber

internal object AppLinksParser {

    fun parse(deepLink: Uri): AppProxyAction? =
        runCatching {
            when (deepLink.scheme ?: return null) {
                "countryradios" -> parseDeeplink(deepLink.host, deepLink.pathSegments, deepLink)
                "http", "https" -> parseWebLink(
                    deepLink.pathSegments.first(),
                    deepLink.pathSegments.subList(1, deepLink.pathSegments.size),
                    deepLink
                )
                else -> null
            }
        }.onFailure {
            Timber.e("Could not parse link: $deepLink")
        }.getOrNull()

    fun playRadioUri(id: Long) = Uri.parse("countryradios://radio/$id")

    fun parseWebLink(firstSegment: String, lastSegments: List<String>, deepLink: Uri): AppProxyAction? {
        val addToFavorite = deepLink.getQueryParameter("add_favorite") == "1"
        return when (firstSegment) {
            "podcasts" -> AppProxyAction.ShowPodcastEpisodes(lastSegments.first(), addToFavorite)
            else -> if (firstSegment.isNotEmpty()) {
                AppProxyAction.PlayRadio(firstSegment, addToFavorite)
            } else {
                null
            }
        }
    }

    fun parseDeeplink(host: String?, pathSegments: List<String>, deepLink: Uri): AppProxyAction? {
        // Lazy, so the query is read only for the radio and podcasts hosts.
        val addToFavorite by lazy { deepLink.getQueryParameter("add_favorite") == "1" }
        return when (host) {
            "tab" -> parseBottomTab(pathSegments.first(), pathSegments.getOrNull(1))
            "radio" -> AppProxyAction.PlayRadio(pathSegments.first().toLong(), addToFavorite)
            "podcasts" -> AppProxyAction.ShowPodcastEpisodes(pathSegments.first().toLong(), addToFavorite)
            else -> null
        }
    }

    /**
     * "home" and "nationals" both open the home tab with the optional second segment.
     */
    fun parseBottomTab(topLevelTab: String, subTab: String?): AppProxyAction? =
        when (topLevelTab) {
            "home" -> AppProxyAction.OpenHomeTab(subTab)
            "podcasts" -> AppProxyAction.MenuPodcasts
            "stations" -> AppProxyAction.MenuStationsOrLocals
            "nationals" -> AppProxyAction.OpenHomeTab(subTab)
            else -> null
        }
}
