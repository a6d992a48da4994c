/*
 * Forwards activity resume and pause events to the Adjust SDK so it can track app sessions, and
 * ignores all other lifecycle events. Any throwable raised by the SDK call goes to the injected
 * reporter instead of propagating into the activity lifecycle.
 */
package com.tordato.adjust

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

class AdjustLifecycleCallbacks(
    private val activityCrashReporter: (Throwable) -> Unit
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        try {
            Adjust.onResume()
        } catch (e : Throwable) {
            activityCrashReporter(e)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            Adjust.onPause()
        } catch (e : Throwable) {
            activityCrashReporter(e)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // do nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
        // do nothing
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // do nothing
    }

    override fun onActivityStarted(activity: Activity) {
        // do nothing
    }

    override fun onActivityStopped(activity: Activity) {
        // do nothing
    }
}
