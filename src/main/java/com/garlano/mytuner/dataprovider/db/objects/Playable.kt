package com.garlano.mytuner.dataprovider.db.objects

/**
 * What the player can play: a radio or a podcast episode.
 */
interface Playable {
    val title: String
    val imageURL: String
    /**
     * Radio and PodcastEpisode stream. Podcast is selectable but not Playable.
     */
    val streamURL: String

    /**
     * The id the media session plays it by.
     */
    val mediaID: String
}
