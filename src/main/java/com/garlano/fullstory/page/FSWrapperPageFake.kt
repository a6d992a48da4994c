/*
 * Logs page lifecycle through Timber rather than recording it.
 */
package com.garlano.fullstory.page

import timber.log.Timber

data class FSWrapperPageFake(
        val pageName: String,
        private var properties: Map<String, Any> = mutableMapOf()
) : FSWrapperPage {

    // Snapshot of the properties given at construction time
    val pageProperties: Map<String, Any> = properties

    override fun started() {
        val sb = StringBuilder()
        sb.append("FSWrapperPage.started ($pageName")
        if (properties.isNotEmpty()) {
            sb.append(", ${properties.size} properties")
        }
        // The count appears only for a non-empty map, for example "FSWrapperPage.started (Home, 2
        // properties)".
        sb.append(")").toString().let(Timber::d)

    }

    override fun ended() {
        Timber.d("FSWrapperPage.ended ($pageName)")
    }

    /**
     * Only the private properties, which started reads, are replaced; pageProperties keeps the
     * construction-time map. Because properties is a data-class constructor parameter, replacing
     * it also changes equals and hashCode.
     */
    override fun updateProperties(properties: Map<String, Any>) {
        this.properties = properties
    }
}
