/*
 * Six-constant enum, held as the single field of ShowNotifications.
 */
package com.garlano.mytunerlib;

public enum PreferenceChanged {
    APP_OPENED_BY_CALENDAR_SUBSCRIPTION,
    DELETE_SPORTS_REMINDER,
    TOPS_MENU_LAST_YEAR,
    APP_PLAYBACK_EVENTS,
    FILTER_SELECTED_ORIGIN,
    DELETE_PROGRAM_REMINDER
}
