// Stand-in for the tops-menu SDK's entry, whose engine is not in the files (its obfuscated internals
// are missing), with the members the app calls. It collects nothing; it keeps whether the app started
// it, with which mode and reminders, or turned it off.
package com.garlano.mytunerlib

import android.content.Context

object TopsMenuNewSongs {
    var isStarted = false
        private set
    var mode = 0
        private set
    var reminders: List<Int> = emptyList()
        private set

    /**
     * Marks the SDK started and keeps mode and reminders as given. A later call replaces them.
     */
    fun errorDescription(context: Context, mode: Int, reminders: List<Int>, filterSelectedName: FilterSelectedName) {
        isStarted = true
        this.mode = mode
        this.reminders = reminders
    }

    /**
     * Marks it stopped. mode and reminders keep their last values.
     */
    fun clickedEqualizer(context: Context) {
        isStarted = false
    }
}
