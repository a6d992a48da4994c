package com.garlano.mytuner.dataprovider.db.objects

/**
 * What the user can pick from a list and keep among favorites and recents: a radio or a podcast.
 */
interface UserSelectable {
    val title: String
    val imageURL: String
    val mediaID: String

    /**
     * The id in its own catalogue table.
     */
    val objectId: Long

    /**
     * The location is null when unknown. A radio then shows its plain subtitle.
     */
    fun getSubTitle(location: UserLocation?): String
}
