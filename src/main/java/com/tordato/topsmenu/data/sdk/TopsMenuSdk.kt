/*
 * Thin adapter over TopsMenuNewSongs that turns booleans into the integer codes and list arguments
 * passed to its calls.
 */
package com.tordato.topsmenu.data.sdk

import android.content.Context

import com.garlano.mytunerlib.FilterSelectedName
import com.garlano.mytunerlib.TopsMenuNewSongs

class TopsMenuSdk {

    fun start(context: Context, isReminderModeOn: Boolean) {
        // Any exception from the start call is swallowed, whereas disable lets exceptions
        // propagate.
        runCatching {
            TopsMenuNewSongs.errorDescription(
                context,
                mapReminderToSdk(isReminderModeOn),
                reminders(forceDailyRequest = false),
                filterNames()
            )
        }
    }

    fun disable(context: Context) {
        TopsMenuNewSongs.clickedEqualizer(context)
    }

    /**
     * true gives [2] and false gives [1]. start always passes false, so it sends [1].
     */
    fun reminders(forceDailyRequest: Boolean): List<Int> = when {
        forceDailyRequest -> listOf(2)
        else -> listOf(1)
    }

    fun filterNames() = FilterSelectedName { }

    /**
     * true maps to 2 and false maps to 1.
     */
    fun mapReminderToSdk(isReminderModeOn: Boolean): Int = when {
        isReminderModeOn -> 2
        else -> 1
    }
}
