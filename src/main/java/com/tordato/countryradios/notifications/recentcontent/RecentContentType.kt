package com.tordato.countryradios.notifications.recentcontent

/**
 * What a position of the suggestions notification opens when tapped.
 */
sealed class RecentContentType {
    /**
     * A position that opens the station with this radioId.
     */
    data class Radio(val radioId: Long) : RecentContentType()
}
