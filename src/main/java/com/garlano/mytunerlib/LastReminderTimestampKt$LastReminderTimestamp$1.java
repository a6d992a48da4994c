package com.garlano.mytunerlib;

import kotlin.jvm.functions.Function1;

/**
 * Forwards each call to the wrapped function.
 */
public final class LastReminderTimestampKt$LastReminderTimestamp$1 implements LastReminderTimestamp {

  public final Function1 $lastReminderTimestamp;

  public LastReminderTimestampKt$LastReminderTimestamp$1(Function1 bits) {
        this.$lastReminderTimestamp = bits;
    }

  @Override
  public void sansSerifMedium(TopsMenuLocalArtists chan) {
        // The function's return value is discarded.
        this.$lastReminderTimestamp.invoke(chan);
    }
}
