/*
 * Starts the Weplan SDK only when the client id and secret are non-blank, the consent callback
 * returns true, and fine location permission is granted. tryInit reads consent off the main
 * thread. If permission is still missing, it registers a process-lifecycle observer that re-checks
 * on every resume, then removes itself and calls firstInit once the permission appears.
 */
package com.tordato.weplan.data

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.zalrobex.weplansdk.WeplanSdk
import com.zalrobex.weplansdk.init.WeplanSdkCallback
import com.zalrobex.weplansdk.init.WeplanSdkException

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WeplanWrapperImpl(
    private val application: Application,
    private val clientId: String,
    private val clientSecret: String,
    private val getUserConsent: () -> Boolean,
) : WeplanWrapper {

    /**
     * Returns false for blank credentials without querying the SDK.
     */
    override fun isSdkProcess(): Boolean =
        hasClientCredentials && WeplanSdk.isSdkProcess(application)

    override fun tryInit() {
        if (!hasClientCredentials) return

        // GlobalScope ties the work to no lifecycle, and Dispatchers.IO lets a blocking consent
        // lookup stay off the main thread.
        GlobalScope.launch {
            val hasConsented = withContext(Dispatchers.IO) {
                getUserConsent()
            }

            // Without consent, neither init nor an observer happens; a later tryInit call is
            // required.
            if (hasConsented) {
                when {
                    hasLocationPermission -> firstInit()

                    else -> launch(context = Dispatchers.Main) {
                        observeLocationPermission()
                    }
                }
            }
        }
    }

    /**
     * Re-evaluated on each access, so it reflects permission changes made while the app was in the
     * background.
     */
    val hasLocationPermission
        get() = ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) ==
                PackageManager.PERMISSION_GRANTED

    val hasClientCredentials
        get() = clientId.isNotBlank() && clientSecret.isNotBlank()

    /**
     * The credential check is repeated because this method is public. Both callbacks are empty, so
     * init success and errors are not surfaced.
     */
    fun firstInit() {
        if (!hasClientCredentials) return

        WeplanSdk.withContext(application)
            .withClientId(clientId)
            .withClientSecret(clientSecret)
            .listening(object : WeplanSdkCallback {
                override fun onSdkInit() {
                }

                override fun onSdkError(error: List<WeplanSdkException>) {
                }
            })
            .enable()
    }

    fun observeLocationPermission() {
        // Guards firstInit when several resume-launched coroutines reach the check before the
        // observer has been removed.
        val once = AtomicBoolean(false)
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                // Captured because, inside launch, this refers to the coroutine scope, not the
                // observer.
                val observer = this

                owner.lifecycleScope.launch {
                    // Init only once, as soon as the permission is granted
                    if (hasLocationPermission && once.compareAndSet(false, true)) {
                        lifecycle.removeObserver(observer)
                        firstInit()
                    }
                }
            }
        })
    }

}
