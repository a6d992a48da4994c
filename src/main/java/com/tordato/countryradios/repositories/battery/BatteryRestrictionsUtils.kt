package com.tordato.countryradios.repositories.battery

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import timber.log.Timber

/**
 * Utility class to check if battery restrictions have been granted to the app,
 * allowing it to run in background without interruptions.
 */
@SuppressLint("BatteryLife")
object BatteryRestrictionsUtils {

    /**
     * Returns true while the system still applies battery optimizations to this app, so a true
     * result means background playback may be interrupted.
     */
    fun isBatteryRestricted(context: Context): Boolean {
        val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return isBatteryRestricted(manager, context.packageName)
    }

    /**
     * Asks for battery usage permission.
     */
    fun showBatterySettings(context: Context) {
        val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packageUri = Uri.fromParts("package", context.packageName, null)

        // Both intents are started inside the try, so any failure falls back to the general
        // settings screen; that fallback call is not guarded itself.
        try {
            // The direct request popup only makes sense while the app is still restricted; once
            // exempt, the user is sent to the general list, where the exemption can be revoked.
            val intent = if (isBatteryRestricted(manager, context.packageName)) {
                getIntentSystemPopup(packageUri)
            } else {
                getIntentSettings()
            }

            context.startActivity(intent)
        } catch (t: Throwable) {
            Timber.e(t, "Error requesting system popup, open settings as fallback")

            // Something went wrong with the request, fallback to opening settings.
            context.startActivity(getIntentSettings())
        }
    }

    /**
     * If the battery is restricted, we should ask to the user to allow us to bypass this restriction.
     */
    fun isBatteryRestricted(manager: PowerManager, packageName: String): Boolean {
        // Inverted on purpose: the platform reports the exempt state, while callers ask about the
        // restricted one.
        return !manager.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * The package Uri is required, because the request targets this single app by its package
     * name.
     */
    fun getIntentSystemPopup(packageUri: Uri): Intent {
        return Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
    }

    fun getIntentSettings(): Intent {
        return Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    }
}
