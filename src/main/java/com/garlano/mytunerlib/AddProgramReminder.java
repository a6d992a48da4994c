/*
 * Enum of four constants, returned by playFromSearch and passed to toggledFavorite.
 */
package com.garlano.mytunerlib;

public enum AddProgramReminder {
    DOWNLOAD_PROGRESS_PERCENTAGE,
    COMMAND_PLAY_NEW_ITEM,
    DOWNLOAD_PROGRESS_BAR,
    DELETE_EVENT_REMINDER
}
