/*
 * Singleton bridge between the app and the Adjust SDK. onCreate must run first: it configures the
 * SDK and registers the lifecycle callbacks that drive session tracking. The two report methods
 * convert micro-unit amounts to whole currency units before handing revenue to the SDK.
 */
package com.tordato.adjust

import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import timber.log.Timber

object AdjustWrapperImpl : AdjustWrapper {

    override fun onCreate(
        application: Application,
        appToken: String,
        processName: String,
        isSandbox: Boolean,
        activityCrashReporter: (Throwable) -> Unit
    ) {
        // With a blank token the SDK is never started and no lifecycle callbacks are registered.
        if (appToken.isBlank()) return
        val environment = if (isSandbox) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        val config = AdjustConfig(application, appToken, environment)
        config.setProcessName(processName)
        // Debug logging is turned on only for sandbox builds.
        if (isSandbox) config.setLogLevel(LogLevel.DEBUG)
        Adjust.onCreate(config)
        application.registerActivityLifecycleCallbacks(getLifecycleCallbacks(activityCrashReporter))
    }

    override fun reportAdmobAdsPaidEvent(revenueMicros: Long, currency: String) {
        val admobAdsPaidEventSource = "admob_sdk"
        val adjustAdRevenue = AdjustAdRevenue(admobAdsPaidEventSource)
        // Micros are millionths of a unit, so 2500000 micros become 2.5.
        adjustAdRevenue.setRevenue(revenueMicros.toDouble() / 1e6, currency)
        Adjust.trackAdRevenue(adjustAdRevenue)
    }

    override fun reportInAppPurchased(sku: String, priceMicros: Long, currency: String) {
        val token = mapSkuToAdjustEvent(sku)
        // SKUs without a mapping yield an empty token and are only logged as a warning.
        if (token.isBlank()) {
            Timber.w("SKU $sku not supported, ignoring event")
            return
        }
        val event = AdjustEvent(token)
        event.setRevenue(priceMicros.toDouble() / 1e6, currency)
        Adjust.trackEvent(event)
    }

    fun mapSkuToAdjustEvent(sku: String) : String {
        Timber.d("Converting SKU $sku to event token")
        // "pro_upgrade" is the only SKU with a token; any other SKU maps to an empty string.
        return when (sku) {
            "pro_upgrade" -> "ADJUST_EVENT_TOKEN"
            else -> ""
        }
    }

    fun getLifecycleCallbacks(activityCrashReporter: (Throwable) -> Unit) =
        AdjustLifecycleCallbacks(activityCrashReporter)
}
