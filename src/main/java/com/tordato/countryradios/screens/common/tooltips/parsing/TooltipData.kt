/*
 * The parsed form of one remote tooltip, with the screen element it points at given as a closed
 * set of types.
 */
package com.tordato.countryradios.screens.common.tooltips.parsing

/**
 * One remote tooltip: shown once per [preferenceName], from session [session] on.
 */
data class TooltipData(
    val enabled: Boolean,
    val preferenceName: String,
    val message: String,
    val session: Int,
    val screenType: ScreenType,
) {
    sealed interface ScreenType

    class HighlightHomeTab(val key: String) : ScreenType {
        companion object {
            /**
             * Builds the same value as the constructor.
             */
            fun tabKey(key: String) = HighlightHomeTab(key)
        }
    }

    object HighlightMenuFavorites : ScreenType
    object HighlightMenuPodcasts : ScreenType
    object HighlightPreferences : ScreenType
    /**
     * Stands for any screen value the parser does not recognise.
     */
    object Unknown : ScreenType
}
