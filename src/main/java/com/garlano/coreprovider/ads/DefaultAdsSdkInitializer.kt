/*
 * Initializes the ad SDKs. initSdks configures Mobile Ads synchronously on the caller's thread,
 * while initAppHarbr hands AppHarbr setup to a lazily started background handler thread. The
 * AppHarbr configuration comes from the API key and the passed parameters, with debug mode off.
 */
package com.garlano.coreprovider.ads

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.garlano.coreprovider.ads.appharbr.AppHarbrParams
import com.garlano.coreprovider.test.AdMobTestDevices
import com.appharbr.sdk.configuration.AHSdkConfiguration
import com.appharbr.sdk.configuration.AHSdkDebug
import com.appharbr.sdk.engine.AppHarbr
import com.appharbr.sdk.engine.InitializationFailureReason
import com.appharbr.sdk.engine.listeners.OnAppHarbrInitializationCompleteListener
import com.google.android.gms.ads.MobileAds

/**
 * Default [AdsSdkInitializer] implementation.
 */
object DefaultAdsSdkInitializer : AdsSdkInitializer {

  // Background thread on which AppHarbr is initialized
  private val appHarbrThread by lazy { HandlerThread("AppHarbrThread").apply { start() } }

  override fun changeConsent(tcString: String) {
  }

  override fun initAppHarbr(
    application: Application,
    apiKey: String,
    appHarbrParams: AppHarbrParams
  ) {
    // An empty key skips AppHarbr. No thread is started in that case, because the lazy thread is
    // first touched below.
    if (apiKey.isEmpty()) return

    // Each call posts a new initialization; the thread is created and started once and then
    // reused.
    Handler(appHarbrThread.looper).post {
      privateInitAppHarbr(application, apiKey, appHarbrParams)
    }
  }

  override fun initSdks(applicationContext: Context) {
    // Test device ids are set on a copy of the current request configuration, keeping its other
    // settings, before initialize runs.
    MobileAds.setRequestConfiguration(
        MobileAds.getRequestConfiguration()
            .toBuilder()
            .setTestDeviceIds(AdMobTestDevices.getTestDevices(applicationContext))
            .build()
    )
    MobileAds.initialize(applicationContext)
    // Ads start at zero volume and muted.
    MobileAds.setAppVolume(0f)
    MobileAds.setAppMuted(true)
  }

  /**
   * Converts config to debug mode [AHSdkDebug]
   *
   * @param enable Debug config
   * @param blockAll Whether all ads are blocked in debug mode
   */
  private fun getDebugMode(
    enable: Boolean,
    blockAll: Boolean = false,
  ): AHSdkDebug {
    if (!enable) {
      return AHSdkDebug(false)
    } else {
      return AHSdkDebug(true)
        .withBlockAll(blockAll)
    }
  }

  /**
   * Init the ad harbr solution to protect the ads.
   *
   * @param appHarbrApiKey ApiKey of AppHarbr
   */
  @Suppress("SameParameterValue")
  private fun privateInitAppHarbr(
    application: Application,
    appHarbrApiKey: String,
    appHarbrParams: AppHarbrParams
  ) {
    val config = AHSdkConfiguration
      .Builder(appHarbrApiKey)
      .withDebugConfig(getDebugMode(false))
      .withMuteAd(appHarbrParams.muteSound)
      .apply {
        // A null or non-positive limit leaves the builder's default; for example, 0 or -5 are
        // skipped, while 15 sets a 15-second limit.
        appHarbrParams.interstitialSecondsLimit
          ?.takeIf { it > 0 }
          ?.let { withInterstitialAdTimeLimit(it) }
      }
      .build()

    AppHarbr.initialize(application, config, object : OnAppHarbrInitializationCompleteListener {
        override fun onSuccess() {
        }

        override fun onFailure(reason: InitializationFailureReason) {
        }
    })
  }
}
