package com.tordato.countryradios.screens.favoritesrecents

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.tordato.countryradios.R

/**
 * Navigation directions from the favorites screen: the main graph's global actions it takes.
 */
class FavoritesRecentsFragmentDirections private constructor() {
    /**
     * A global action, so it can be taken from any destination of the main graph.
     */
    companion object {
        fun actionGlobalToReorderFavorites(): NavDirections =
            ActionOnlyNavDirections(R.id.action_global_to_reorder_favorites)
    }
}
