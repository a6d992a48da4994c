package com.tordato.countryradios.screens.common.tooltips

import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.screens.common.tooltips.TooltipNavigation.canShowTooltip
import com.tordato.countryradios.screens.common.tooltips.TooltipNavigation.showTooltip
import com.tordato.countryradios.screens.main.MainActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The block TooltipNavigation.verifySessionTooltip runs: shows the first remote tooltip that is due in this
 * session (its session reached) and not yet shown, one at a time. True when one was shown.
 */
class VerifySessionTooltipBlock(
    private val remoteConfig: CountryRadiosUIRemoteConfig,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val session = TooltipNavigation.getCurrentSession()
        // The remote list order decides. The first tooltip whose session has been reached and that
        // canShowTooltip accepts wins. For example, in session 3 a tooltip set for session 4 is
        // skipped.
        val tooltip = remoteConfig.getTooltips().firstOrNull { session >= it.session && activity.canShowTooltip(it) }
            ?: return false
        activity.showTooltip(tooltip)
        // Only one tooltip shows per run.
        return true
    }
}
