package com.garlano.fullstory.page

/**
 * A page of the session recording: started when it shows, ended when it goes.
 */
interface FSWrapperPage {
    /**
     * Call when the page shows; pair each call with ended.
     */
    fun started()

    fun ended()

    fun updateProperties(properties: Map<String, Any>)
}
