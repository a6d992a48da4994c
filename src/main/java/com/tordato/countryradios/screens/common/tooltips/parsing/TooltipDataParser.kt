/*
 * Maps each object of the tooltips array to a TooltipData and keeps the array's order.
 */
package com.tordato.countryradios.screens.common.tooltips.parsing

import org.json.JSONObject

/**
 * Reads the TOOLTIPS value: {"tooltips": [{"enabled": true, "preference_name": "...", "message": "...",
 * "session": 2, "screen": "HOME_TAB" | "MENU_FAVORITES" | "MENU_PODCASTS" | "PREFERENCES", "tab_key": "..."}]}.
 * An unknown screen gives [TooltipData.Unknown]; invalid JSON throws.
 */
object TooltipDataParser {

    /**
     * An empty result for callers that have no value to parse.
     */
    val EMPTY: List<TooltipData> = emptyList()

    fun parseRoot(json: String): List<TooltipData> {
        val array = JSONObject(json).getJSONArray("tooltips")
        // Order is kept, so the first due tooltip that VerifySessionTooltipBlock picks follows the
        // remote array.
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // preference_name and message are required, because getString throws without them; a
            // missing enabled gives false, a missing session gives 0, a missing screen gives
            // Unknown, and a missing tab_key gives an empty key.
            TooltipData(
                enabled = item.optBoolean("enabled", false),
                preferenceName = item.getString("preference_name"),
                message = item.getString("message"),
                session = item.optInt("session", 0),
                screenType = when (item.optString("screen")) {
                    "HOME_TAB" -> TooltipData.HighlightHomeTab.tabKey(item.optString("tab_key"))
                    "MENU_FAVORITES" -> TooltipData.HighlightMenuFavorites
                    "MENU_PODCASTS" -> TooltipData.HighlightMenuPodcasts
                    "PREFERENCES" -> TooltipData.HighlightPreferences
                    else -> TooltipData.Unknown
                },
            )
        }
    }
}
