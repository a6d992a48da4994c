/*
 * Declares the attribution calls: one setup with the app token, then reports of ad revenue and
 * purchases, amounts in micros.
 */
package com.tordato.adjust

import android.app.Application

interface AdjustWrapper {
    fun onCreate(
        application: Application,
        appToken: String,
        processName: String,
        isSandbox: Boolean,
        activityCrashReporter: (Throwable) -> Unit
    )

    fun reportAdmobAdsPaidEvent(revenueMicros: Long, currency: String)

    fun reportInAppPurchased(sku: String, priceMicros: Long, currency: String)
}
