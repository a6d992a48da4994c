package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode

/**
 * The podcasts of the catalogue.
 */
object PodcastsRepository {

    /**
     * The country's podcasts in rank order; the code is matched ignoring case.
     */
    fun getPodcasts(countryCode: String): List<Podcast> =
        MyApplication.instance.daoSession.podcasts("country_code = ? COLLATE NOCASE", arrayOf(countryCode))

    /**
     * The podcast's episodes in the catalogue's order.
     */
    fun getEpisodes(podcastId: Long): List<PodcastEpisode> =
        MyApplication.instance.daoSession.episodes("podcast_id = ?", arrayOf(podcastId.toString()))
}
