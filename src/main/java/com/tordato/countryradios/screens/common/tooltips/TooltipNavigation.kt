package com.tordato.countryradios.screens.common.tooltips

import com.garlano.ituner.MyApplication
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import com.tordato.countryradios.screens.main.MainActivity
import kotlinx.coroutines.coroutineScope

object TooltipNavigation {

    /**
     * Uses [coroutineScope] to check all the Tooltip states.
     * NOTE: Requires to be suspended to avoid overlapping between Tooltips.
     * @return true if has verified or is processing, false otherwise.
     */
    suspend fun MainActivity.verifySessionTooltip(remoteConfig: CountryRadiosUIRemoteConfig) = coroutineScope(
        VerifySessionTooltipBlock(remoteConfig, this@verifySessionTooltip)
    )

    /**
     * Session count from the usage tracker, compared against tooltip data to decide when a tooltip
     * is due.
     */
    fun getCurrentSession() = MyApplication.instance.appUsageTrackerModule.sessionsCount

    /**
     * A tooltip must be enabled in the data and not yet shown for its preference name.
     */
    fun MainActivity.canShowTooltip(data: TooltipData) = data.enabled
        && TooltipUtils.shouldShowTooltip(this, data.preferenceName)

    /**
     * Shows a specific type of tooltip according to the data.
     * Assumes that all validations has been done before.
     */
    fun MainActivity.showTooltip(data: TooltipData) {
        // Checked again because the tooltip may have been shown since the caller validated it;
        // each one appears once per preference name.
        if (!TooltipUtils.shouldShowTooltip(this, data.preferenceName)) return

        val message = data.message

        // HighlightHomeTab is a class matched with is, because it carries data passed on to the
        // home tab tooltip; the others are singletons.
        when (data.screenType) {
            is TooltipData.HighlightHomeTab -> showTooltipHomeTab(message, data.screenType, data.preferenceName)
            TooltipData.HighlightMenuFavorites -> showTooltipFavorites(message, data.preferenceName)
            TooltipData.HighlightMenuPodcasts -> showTooltipPodcasts(message, data.preferenceName)
            TooltipData.HighlightPreferences -> showTooltipPreferences(message, data.preferenceName)
            TooltipData.Unknown -> {
                //nothing
            }
        }
    }



}
