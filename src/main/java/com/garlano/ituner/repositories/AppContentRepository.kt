package com.garlano.ituner.repositories

import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity

/**
 * What the home screen shows, from the catalogue and from the user's lists.
 */
class AppContentRepository(
    private val countryContent: CountryContentRepository,
    private val userContent: UserContentRepository
) {

    /**
     * The recents, radios and podcasts, last played first.
     */
    fun getRecents(): List<UserSelectedEntity> = userContent.getRecents()
}
