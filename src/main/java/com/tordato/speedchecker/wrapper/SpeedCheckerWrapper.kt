/*
 * Enables or disables the Speedchecker SDK's manifest components according to the
 * INIT_SPEEDCHECKER_SDK remote-config flag, and starts the SDK when the flag is on.
 * remoteShouldInitSdk gives a tri-state answer, and both entry points branch on it. A null answer
 * leaves component state as the package manager last stored it. The enabling and disabling paths
 * share the getSdkComponents list, so they always act on the same five classes.
 */
package com.tordato.speedchecker.wrapper

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.speedchecker.android.sdk.SpeedcheckerSDK

object SpeedCheckerWrapper {

    /**
     * Only this entry point can start the SDK. true enables the components and then initialises
     * the SDK, false only disables the components, and null changes nothing.
     */
    fun init(context: Context) {
        when (remoteShouldInitSdk()) {
            true -> turnOnSpeedchecker(context)
            false -> turnOffSpeedcheckerReceivers(context)
            null -> { /* nothing */ }
        }
    }

    /**
     * Acts only on an explicit false, so a missing or unusable flag never disables anything here.
     */
    fun deactivateIfNecessary(context: Context) {
        if (remoteShouldInitSdk() == false) {
            turnOffSpeedcheckerReceivers(context)
        }
    }

    /**
     * Returns null when the key is absent, so an unset flag is not read as false. Both in-app
     * default values and fetched values count, and any other source yields null. For example, a
     * default of "true" before any fetch gives source default, so the result is true.
     */
    fun remoteShouldInitSdk(): Boolean? {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val allConfigs = remoteConfig.all
        if (!allConfigs.containsKey("INIT_SPEEDCHECKER_SDK")) {
            return null
        }
        val remoteValue = remoteConfig.getValue("INIT_SPEEDCHECKER_SDK")
        val source = remoteValue.source
        return if (source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT
            || source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
        ) {
            remoteValue.asBoolean()
        } else {
            null
        }
    }

    /**
     * Fully qualified names that turnOnSpeedchecker and turnOffSpeedcheckerReceivers resolve
     * against the app's own package through ComponentName(context, name).
     */
    fun getSdkComponents(): List<String> {
        return listOf(
            "com.speedchecker.android.sdk.Services.PassiveMeasurementsService",
            "com.speedchecker.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver",
            "com.speedchecker.android.sdk.Workers.AlarmReceiver",
            "com.speedchecker.android.sdk.BroadcastReceivers.BootReceiver",
            "com.speedchecker.android.sdk.BroadcastReceivers.UpdateReceiver",
        )
    }

    /**
     * The SDK init runs after the loop whether or not any component update succeeded.
     */
    fun turnOnSpeedchecker(context: Context) {
        // runCatching isolates each component, so a failure on one class skips that class silently
        // and the loop continues with the rest.
        getSdkComponents().forEach { klassName ->
            runCatching {
                // Activate receiver
                val name = ComponentName(context, klassName)
                val packageManager: PackageManager = context.packageManager
                // Only an explicitly disabled component is touched, and it is reset to DEFAULT, so
                // the manifest's declared enabled value applies again.
                if (packageManager.getComponentEnabledSetting(name) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    packageManager.setComponentEnabledSetting(name,
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP
                    )
                }
            }
        }
        // Init the sdk
        SpeedcheckerSDK.init(context)
    }

    /**
     * Sets every listed component to disabled with DONT_KILL_APP, so the running process survives.
     * Nothing is called on SpeedcheckerSDK itself.
     */
    fun turnOffSpeedcheckerReceivers(context: Context) {
        getSdkComponents().forEach { klassName ->
            runCatching {
                // Deactivate receiver
                val name = ComponentName(context, klassName)
                val packageManager: PackageManager = context.packageManager
                packageManager.setComponentEnabledSetting(name,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        }
    }

}
