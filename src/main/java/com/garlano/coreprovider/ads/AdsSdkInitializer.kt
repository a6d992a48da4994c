/*
 * Contract for setting up the ad SDKs: initializing them, starting AppHarbr with its key and
 * parameters, and passing on a changed consent string.
 */
package com.garlano.coreprovider.ads

import android.app.Application
import android.content.Context
import com.garlano.coreprovider.ads.appharbr.AppHarbrParams

interface AdsSdkInitializer {
    fun changeConsent(tcString: String)

    fun initAppHarbr(application: Application, apiKey: String, appHarbrParams: AppHarbrParams)

    fun initSdks(applicationContext: Context)
}
