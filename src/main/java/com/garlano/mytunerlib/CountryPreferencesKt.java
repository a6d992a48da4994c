/*
 * Static helpers that mostly pass their arguments on to other lookups. searchByCountry wraps a
 * looked-up value in a CountryPreferences. playFromSearch turns a list into an AddProgramReminder,
 * or null on failure. radioListDetail uses that result to test whether a marker matches a
 * selection. Both showDetailPlay overloads hand the channel and value to the same sender, and
 * appSearchEvents returns a shared static instance.
 */
package com.garlano.mytunerlib;

import android.app.Activity;

import com.garlano.mytunerlib.u.z.o.D;
import com.garlano.mytunerlib.u.z.o.F;
import com.garlano.mytunerlib.u.z.o.q.L;
import com.garlano.mytunerlib.z.bh;

import java.util.List;

import kotlinx.coroutines.channels.Channel;

public final class CountryPreferencesKt {

    public static CountryPreferences searchByCountry(CommandPlayAlarm commandPlayAlarm, Activity activity) {
        return new CountryPreferences(L.B(commandPlayAlarm, activity));
    }

    public static boolean radioListDetail(AlarmIvSpBlurredBg marker, List selected, AppOpenedByReminder source) {
        if (marker instanceof FilterSelectedId filterSelectedId) {
            // The size check and the containsAll checks in both directions make order irrelevant,
            // so [A,B] matches a stored [B,A]. An empty selection never matches, and
            // playFromSearch runs last, only after every cheaper check has passed.
            if (filterSelectedId.getPreferenceChanged().size() == selected.size()
                    && !selected.isEmpty()
                    && filterSelectedId.getAppOpenedByReminder() == source
                    && filterSelectedId.getPreferenceChanged().containsAll(selected)
                    && selected.containsAll(filterSelectedId.getPreferenceChanged())
                    && filterSelectedId.getAddProgramReminder() == playFromSearch(selected)) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Returns null when the lookup fails
    public static AddProgramReminder playFromSearch(List artists) {
        Object result;
        try {
            // Any Throwable from the lookup, including Errors, is caught here and gives null.
            result = F.B(artists);
        } catch (Throwable e) {
            result = null;
        }
        return (AddProgramReminder) result;
    }

    public static void showDetailPlay(Channel channel, EmptyItemListTv result) {
        bh.B(channel, result);
    }

    public static DefaultNotificationChannel appSearchEvents() {
        return D.B;
    }

    public static void showDetailPlay(Channel channel, TopsMenuLocalArtists localArtists) {
        bh.B(channel, localArtists);
    }
}
