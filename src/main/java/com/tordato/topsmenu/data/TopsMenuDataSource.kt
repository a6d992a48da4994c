/*
 * Declares one call that passes a consent change with two flags.
 */
package com.tordato.topsmenu.data

interface TopsMenuDataSource {
    fun changeConsent(isReminderModeOn: Boolean, hasPreviouslyUnansweredConsent: Boolean)
}
