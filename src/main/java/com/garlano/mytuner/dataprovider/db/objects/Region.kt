package com.garlano.mytuner.dataprovider.db.objects

/**
 * A region of the catalogue; its stations carry its id.
 */
data class Region(val id: Long, val name: String)
