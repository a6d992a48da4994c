/*
 * Keeps a list menu item and a grid menu item in step. A tap on either one swaps the selected and
 * unselected icons and then notifies the optional listener. updateState only redraws the icons for
 * a state that was set elsewhere.
 */
package com.tordato.countryradios.screens.common.listingtype

import android.view.MenuItem
import com.tordato.countryradios.R

class ListingTypeMenuController(val useListAction: MenuItem, val useGridAction: MenuItem) {
    fun interface OnListTypeChanged {
        fun onTypeChanged(isGrid: Boolean)
    }

    var onListTypeChanged: OnListTypeChanged? = null

    /**
     * Both click handlers return true, which marks the menu click as consumed.
     */
    init {
        useListAction.setOnMenuItemClickListener {
            changeState(isGrid = false)
            true
        }
        useGridAction.setOnMenuItemClickListener {
            changeState(isGrid = true)
            true
        }
    }

    fun setChangedListener(onListTypeChanged: OnListTypeChanged?) {
        this.onListTypeChanged = onListTypeChanged
    }

    /**
     * This restores a saved choice without calling onListTypeChanged, so no change is reported for
     * a state that did not change.
     */
    fun updateState(isGrid: Boolean) {
        updateIcons(isGrid)
    }

    fun changeState(isGrid: Boolean) {
        updateIcons(isGrid)
        // The listener is nullable, so taps made before setChangedListener only change the icons.
        onListTypeChanged?.onTypeChanged(isGrid)
    }

    fun updateIcons(isGrid: Boolean) {
        if (isGrid) {
            useListAction.setIcon(R.drawable.icon_listing_type_list_unselected)
            useGridAction.setIcon(R.drawable.icon_listing_type_grid_selected)
        } else {
            useListAction.setIcon(R.drawable.icon_listing_type_list_selected)
            useGridAction.setIcon(R.drawable.icon_listing_type_grid_unselected)
        }
    }
}
