/*
 * Three-constant enum that radioListDetail compares by identity against its source argument.
 */
package com.garlano.mytunerlib;

public enum AppOpenedByReminder {
    SAW_PREFERENCES_PAGE,
    NOTIFICATION_COMMAND,
    FAVORITES_EDIT_PROGRESS_BAR
}
