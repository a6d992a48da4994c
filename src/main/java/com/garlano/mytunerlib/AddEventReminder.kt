/*
 * Holds three optional collaborators, set through chained appSongEvents overloads that each return
 * this. errorDescription picks one outcome in order. With no lastReminderTimestamp the result is
 * COMMAND_ON_DISCONNECTED; while PlaybackState reports background it is PLAYING_IN_BACKGROUND.
 * Otherwise it runs actions through ReminderDispatcher.shared and returns ARTIST_DISPLAY_NAME.
 * Each of these outcomes is also passed to filterSelectedName.remindersChannel when a listener is
 * set.
 */
package com.garlano.mytunerlib

import android.app.Activity
import android.content.Context
import com.garlano.mytunerlib.f.ClickEqualizerAction
import com.garlano.mytunerlib.f.ErrorDescriptionAction
import com.garlano.mytunerlib.f.n.ReminderDispatcher
import com.garlano.mytunerlib.u.FilterNameAction
import com.garlano.mytunerlib.u.z.LastReminderAction
import com.garlano.mytunerlib.z.PlaybackState

class AddEventReminder(

    private var filterSelectedName: FilterSelectedName? = null,
    private var commandPlayAlarm: CommandPlayAlarm? = null,
    private var lastReminderTimestamp: LastReminderTimestamp? = null

) {

    /**
     * The overloads differ only by parameter type, so a bare null argument is ambiguous and needs
     * a typed value.
     */
    fun appSongEvents(commandPlayAlarm: CommandPlayAlarm?): AddEventReminder {
        this.commandPlayAlarm = commandPlayAlarm
        return this
    }

    fun appSongEvents(filterSelectedName: FilterSelectedName?): AddEventReminder {
        this.filterSelectedName = filterSelectedName
        return this
    }

    fun appSongEvents(lastReminderTimestamp: LastReminderTimestamp?): AddEventReminder {
        this.lastReminderTimestamp = lastReminderTimestamp
        return this
    }

    suspend fun errorDescription(activity: Activity) {
        // The returned EmptyItemListTv is dropped by both entry points.
        val countryPreferences = searchByCountry(commandPlayAlarm, activity)
        errorDescription(activity.applicationContext, countryPreferences)
    }

    suspend fun errorDescription(context: Context) {
        // Without an activity, searchByCountry gets null for both the alarm and the activity.
        val countryPreferences = searchByCountry(null,null)
        errorDescription(context, countryPreferences)
    }

    suspend fun errorDescription(context: Context, countryPreferences: CountryPreferences): EmptyItemListTv {
        // Copied to a local so the null check smart-casts it; the property is a var and could
        // change between reads.
        val lastReminderTimestamp = this.lastReminderTimestamp
        if (lastReminderTimestamp == null) {
            filterSelectedName?.remindersChannel(EmptyItemListTv.COMMAND_ON_DISCONNECTED)
            return EmptyItemListTv.COMMAND_ON_DISCONNECTED
        } else if (PlaybackState.isInBackground()) {
            filterSelectedName?.remindersChannel(EmptyItemListTv.PLAYING_IN_BACKGROUND)
            return EmptyItemListTv.PLAYING_IN_BACKGROUND
        } else {
            // Filter, timestamp and country preferences go out in one call; the error-description
            // action follows as a second call.
            ReminderDispatcher.shared.execute(
                FilterNameAction(filterSelectedName),
                LastReminderAction(lastReminderTimestamp),
                countryPreferences.countryPreferences
            )
            ReminderDispatcher.shared.execute(ErrorDescriptionAction(context.applicationContext))
            filterSelectedName?.remindersChannel(EmptyItemListTv.ARTIST_DISPLAY_NAME)
            return EmptyItemListTv.ARTIST_DISPLAY_NAME
        }
    }

    /**
     * No timestamp or background checks run here, and the listener is never told the
     * ARTIST_DISPLAY_NAME result.
     */
    suspend fun clickedEqualizer(context: Context): EmptyItemListTv {
        ReminderDispatcher.shared.execute(FilterNameAction(filterSelectedName))
        ReminderDispatcher.shared.execute(ClickEqualizerAction(context))
        return EmptyItemListTv.ARTIST_DISPLAY_NAME
    }

}
