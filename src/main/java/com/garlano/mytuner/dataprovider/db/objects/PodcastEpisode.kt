/*
 * Holds one row of the episodes table as a playable item and looks an episode up by id through the
 * Application's DaoSession.
 */
package com.garlano.mytuner.dataprovider.db.objects

import com.garlano.ituner.MyApplication

/**
 * An episode of a podcast; the subtitle is its description.
 */
data class PodcastEpisode(
    val id: Long,
    val podcastId: Long,
    override val title: String,
    override val imageURL: String,
    override val streamURL: String,
    val description: String
) : Playable {

    /**
     * The prefix keeps an episode's id distinct from a radio or podcast with the same number.
     */
    override val mediaID: String get() = "episode/$id"

    fun getSubTitle(location: UserLocation?): String = description

    companion object {
        /**
         * Queries the database on the calling thread; null when no row has the id.
         */
        fun get(id: Long): PodcastEpisode? =
            MyApplication.instance.daoSession.episodes("id = ?", arrayOf(id.toString())).firstOrNull()
    }
}
