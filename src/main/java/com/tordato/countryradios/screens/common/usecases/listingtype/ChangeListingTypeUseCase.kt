/*
 * Runs three steps in order, and the setting is written first so that lists reacting to the
 * broadcast already read the new value.
 */
package com.tordato.countryradios.screens.common.usecases.listingtype

import android.app.Application
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.R

/**
 * Stores the user's list/grid choice, reports it, and tells every list through the
 * LIST_PRESENTATION_TYPE_CHANGED event.
 */
class ChangeListingTypeUseCase(
    private val application: Application,
    private val analyticsManager: AnalyticsManager2
) {
    operator fun invoke(isGrid: Boolean) {
        // edit applies asynchronously to disk, but the in-memory value changes at once.
        PreferenceManager.getDefaultSharedPreferences(application).edit {
            putBoolean(application.getString(R.string.pref_key_best_list_is_grid), isGrid)
        }
        analyticsManager.setCurrentListingType(isGrid)
        // Receivers match on this action string.
        EventsHelper.sendEvent(application, "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED")
    }
}
