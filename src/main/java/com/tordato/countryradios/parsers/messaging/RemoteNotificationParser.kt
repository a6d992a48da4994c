package com.tordato.countryradios.parsers.messaging

import android.os.Bundle
import com.tordato.countryradios.parsers.model.AppProxyAction

object RemoteNotificationParser {

  /**
   * Parse a remote notification command from the values returned by [extractValue].
   * Partial (broken) input is handled and yields null instead of throwing.
   */
  fun parse(extractValue: (String) -> String?): AppProxyAction? {
    // A non-numeric "radio" or "podcasts" value makes toLong throw; runCatching turns that into
    // null instead of falling through to the next key.
    return runCatching {
      //radio: numeric radio ID
      extractValue("radio")?.let { AppProxyAction.PlayRadio(it.toLong(), addFavorite = false) }
      ?: //podcasts: numeric podcast ID
      extractValue("podcasts")?.let { AppProxyAction.ShowPodcastEpisodes(it.toLong(), addFavorite = false) }
      ?:
      //tab is a string: "stations", "podcasts", "home" or "nationals"; "present" is only read when there is no tab
      extractValue("tab").let { tab ->
        if (tab != null) {
          // An unknown tab yields null and never falls back to "present".
          when (tab) {
            "stations" -> AppProxyAction.MenuStationsOrLocals
            "podcasts" -> AppProxyAction.MenuPodcasts
            "home", "nationals" -> AppProxyAction.OpenHomeTab(extractValue("home_tab_key"))
            else -> null
          }
        } else {
          //"present": "pro_version"
          extractValue("present")?.let {
            when (it) {
              "pro_version" -> AppProxyAction.PresentBuyPro
              else -> null
            }
          }
        }
      }
    }.getOrNull()
  }

  /**
   * Keys missing from the bundle read as null, so an empty bundle parses to null.
   */
  fun parseLaunchActivity(bundle: Bundle): AppProxyAction? {
    return parse { bundle.getString(it, null) }
  }
}
