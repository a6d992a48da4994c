package com.garlano.mytuner.dataprovider.db.objects

/**
 * An episode of a podcast; the subtitle is its publication date as the feed gives it.
 */
data class PodcastEpisode(
    val id: Long,
    val podcastId: Long,
    override val title: String,
    override val imageURL: String,
    val streamURL: String,
    val published: String
) : Playable {

    override val mediaID: String get() = "episode/$id"

    fun getSubTitle(location: UserLocation?): String = published
}
