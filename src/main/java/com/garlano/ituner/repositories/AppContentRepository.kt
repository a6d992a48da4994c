package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity

/**
 * What the home and search screens show, from the catalogue and from the user's lists.
 */
class AppContentRepository(
    private val countryContent: CountryContentRepository,
    private val userContent: UserContentRepository,
    private val daoSession: DaoSession = MyApplication.instance.daoSession
) {

    /**
     * The recents, radios and podcasts, last played first.
     */
    fun getRecents(): List<UserSelectedEntity> = userContent.getRecents()

    /**
     * The stations, then the podcasts, whose names hold the query, ignoring the case of ASCII letters;
     * none for an empty query.
     */
    fun search(query: String): List<UserSelectable> {
        // An empty query returns nothing without querying.
        if (query.isEmpty()) return emptyList()
        val args = arrayOf(query)
        // The query is bound as an argument, so % and _ match literally. SQLite's lower folds only
        // ASCII letters.
        return daoSession.radios("instr(lower(title), lower(?)) > 0", args) +
            daoSession.podcasts("instr(lower(name), lower(?)) > 0", args)
    }
}
