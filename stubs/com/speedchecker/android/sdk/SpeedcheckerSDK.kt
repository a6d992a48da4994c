// Stand-in for the SpeedChecker SDK (a network measurement SDK the registry does not serve), with the
// member the app calls. It measures nothing; it keeps whether the app started it.
package com.speedchecker.android.sdk

import android.content.Context

object SpeedcheckerSDK {
    var isStarted = false
        private set

    fun init(context: Context) {
        isStarted = true
    }
}
