package com.garlano.fullstory

import android.view.View
import com.garlano.fullstory.page.FSWrapperPage

/**
 * No-op implementation: every call is ignored and no page is created.
 */
object FSWrapper {
    fun init(crashHandler: (Any) -> Any) {

    }

    /**
     * Always returns null, so callers must handle a missing page.
     */
    fun page(name: String, properties: Map<String, Any>? = null): FSWrapperPage? {
        return null
    }

    /**
     * The properties builder is never invoked.
     */
    fun page(name: String, properties: (MutableMap<String, Any>) -> Unit): FSWrapperPage? {
        return null
    }

    fun exclude(view: View) {

    }

    fun unmask(view: View) {

    }

    fun mask(view: View) {

    }
}
