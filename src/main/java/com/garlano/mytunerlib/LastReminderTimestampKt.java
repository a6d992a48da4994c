/*
 * Adapts a Kotlin Function1 into the LastReminderTimestamp callback, and exposes a list lookup
 * keyed by AddProgramReminder.
 */
package com.garlano.mytunerlib;

import com.garlano.mytunerlib.u.z.o.F;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class LastReminderTimestampKt {

    public static List toggledFavorite(AddProgramReminder programReminder) {
        return F.B(programReminder);
    }

    /**
     * Stores the function without calling it; each later sansSerifMedium call forwards its
     * argument.
     */
    public static LastReminderTimestamp LastReminderTimestamp(Function1 function) {
        return new FunctionForwarder(function);
    }

    /**
     * Forwards each call to the wrapped function.
     */
    private static final class FunctionForwarder implements LastReminderTimestamp {

        public final Function1 function;

        public FunctionForwarder(Function1 function) {
            this.function = function;
        }

        @Override
        public void sansSerifMedium(TopsMenuLocalArtists localArtists) {
            // The function's return value is discarded.
            this.function.invoke(localArtists);
        }
    }
}
