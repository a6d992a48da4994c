/*
 * Builds a home-tab page name, e.g. title "Rock" gives "National - Rock".
 */
package com.tordato.countryradios.analytics.fullstory

object FSConstants {
    fun PAGE_HOME_TAB(title: String): String = "National - $title"
}
