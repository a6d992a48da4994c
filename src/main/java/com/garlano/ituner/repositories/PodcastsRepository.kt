package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.objects.Podcast

/**
 * The podcasts of the catalogue.
 */
object PodcastsRepository {

    /**
     * The country's podcasts in rank order; the code is matched ignoring case.
     */
    fun getPodcasts(countryCode: String): List<Podcast> =
        MyApplication.instance.daoSession.podcasts("country_code = ? COLLATE NOCASE", arrayOf(countryCode))
}
