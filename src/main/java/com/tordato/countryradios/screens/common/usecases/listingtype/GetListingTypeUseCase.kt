/*
 * Reads the same preference that ChangeListingTypeUseCase writes and maps it to ListingType.
 */
package com.tordato.countryradios.screens.common.usecases.listingtype

import android.app.Application
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R

/**
 * The stored list/grid setting; grid when it was never set.
 */
object GetListingTypeUseCase {
    /**
     * true maps to GRID, false to LIST.
     */
    operator fun invoke(application: Application): ListingType =
        if (PreferencesHelpers.getBooleanSetting(application, R.string.pref_key_best_list_is_grid, true)) {
            ListingType.GRID
        } else {
            ListingType.LIST
        }
}
