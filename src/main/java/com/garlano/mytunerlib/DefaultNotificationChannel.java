/*
 * Interface mixing suspend-style methods, which take a Continuation and return Object, with plain
 * Context, Application and boolean calls. appSearchEvents returns an implementation.
 */
package com.garlano.mytunerlib;

import android.app.Application;
import android.content.Context;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface DefaultNotificationChannel {

    Object originOfSearch(AppOpenedByReminder reminder, List items, Continuation $completion);

    boolean extraCalendarId(Context context);

    Object favoriteChanged(Continuation $completion);

    void radioProgramming(Application application);

    boolean bundleExtraType();

    EmptyItemListTv emptyItemListTv();

}
