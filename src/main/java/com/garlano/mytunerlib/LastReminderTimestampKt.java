package com.garlano.mytunerlib;

import com.garlano.mytunerlib.u.z.o.F;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class LastReminderTimestampKt {

    /**
     * Delegates directly to F.B.
     */
    public static List toggledFavorite(AddProgramReminder nEvent) {
        return F.B(nEvent);
    }

    /**
     * The returned object keeps a reference to the function and calls it on every sansSerifMedium
     * call.
     */
    public static LastReminderTimestamp LastReminderTimestamp(Function1 bits) {
        return new LastReminderTimestampKt$LastReminderTimestamp$1(bits);
    }
}
