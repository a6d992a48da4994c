package com.garlano.mytuner.dataprovider.db.objects

import java.io.Serializable

/**
 * A podcast of the catalogue; Serializable, as the podcast detail screen gets it as an argument.
 */
data class Podcast(
    val id: Long,
    val name: String,
    val author: String,
    override val imageURL: String,
    val description: String,
    val countryCode: String
) : UserSelectable, Serializable {

    override val title: String get() = name
    override val objectId: Long get() = id
    /**
     * The prefix keeps ids of different kinds apart: podcast 7 is "podcast/7", radio 7 is
     * "radio/7".
     */
    override val mediaID: String get() = "podcast/$id"

    override fun getSubTitle(location: UserLocation?): String = author
}
