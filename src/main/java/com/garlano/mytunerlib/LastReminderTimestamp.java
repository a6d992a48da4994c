/*
 * Single-method callback taking a TopsMenuLocalArtists; LastReminderTimestampKt builds one from a
 * Function1.
 */
package com.garlano.mytunerlib;

public interface LastReminderTimestamp {

    void sansSerifMedium(TopsMenuLocalArtists localArtists);
}
