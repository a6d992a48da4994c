/*
 * Defines the closed set of app commands that parsers produce, so callers can handle them with an
 * exhaustive when. PlayRadio and ShowPodcastEpisodes carry either a numeric ID or a website slug;
 * their secondary constructors fill one of the two and leave the other null.
 */
package com.tordato.countryradios.parsers.model

sealed interface AppProxyAction {
  data class PlayRadio(val eitherRadioID: Long?, val eitherWebsiteSlug: String?, val addFavorite: Boolean) : AppProxyAction {
    // Constructor for radio station
    constructor(radioID: Long, addFavorite: Boolean) : this(radioID, null, addFavorite)

    // Constructor for website slug
    constructor(websiteSlug: String, addFavorite: Boolean) : this(null, websiteSlug, addFavorite)
  }

  /**
   * The tab key may be null; the messaging parser passes whatever home_tab_key yields, including
   * null.
   */
  data class OpenHomeTab(val tabKey: String?) : AppProxyAction

  object MenuStationsOrLocals : AppProxyAction

  object MenuPodcasts : AppProxyAction

  data class ShowPodcastEpisodes(val eitherPodcastID: Long?, val eitherWebsiteSlug: String?, val addFavorite: Boolean) : AppProxyAction {
    // Constructor for podcast ID
    constructor(podcastID: Long, addFavorite: Boolean) : this(podcastID, null, addFavorite)

    // Constructor for website slug
    constructor(websiteSlug: String, addFavorite: Boolean) : this(null, websiteSlug, addFavorite)
  }

  object PresentBuyPro : AppProxyAction
}
