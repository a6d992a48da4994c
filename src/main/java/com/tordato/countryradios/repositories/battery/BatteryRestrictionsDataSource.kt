/*
 * Reports whether the OS still applies battery optimization to this app and sends the user to the
 * matching system screen. Both Context-taking methods return early below API 23 (M), so the
 * @RequiresApi helpers are reached only after that version check. showBatterySettings opens the
 * per-app exemption prompt when the app is restricted and the general optimization list otherwise.
 * If launching the chosen intent throws, it falls back to the list.
 */
package com.tordato.countryradios.repositories.battery

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.annotation.RequiresApi

import timber.log.Timber

class BatteryRestrictionsDataSource {

    /**
     * Below M this answers false, so older devices count as unrestricted; otherwise it resolves
     * PowerManager and delegates to the two-argument overload.
     */
    fun isBatteryRestricted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }

        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return isBatteryRestricted(pm, context.packageName)
    }

    /**
     * The BatteryLife lint check flags the direct exemption-request intent built by
     * getIntentSystemPopup.
     */
    @SuppressLint("BatteryLife")
    fun showBatterySettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Builds a "package:<packageName>" URI, which names the app the exemption prompt is for.
        val uri = Uri.fromParts("package", context.packageName, null)

        try {
            val popupIntent = if (isBatteryRestricted(pm, context.packageName)) {
                getIntentSystemPopup(uri)
            } else {
                getIntentSettings()
            }
            context.startActivity(popupIntent)
        } catch (e: Throwable) {
            // Just open settings in this case
            Timber.e(e, "Error requesting system popup, open settings as fallback")
            // The fallback launch sits outside the try, so an exception here propagates to the
            // caller.
            context.startActivity(getIntentSettings())
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun isBatteryRestricted(pm: PowerManager, packageName: String): Boolean {
        // Restricted means the package is not on the system's ignore-optimizations list, hence the
        // negation.
        return !pm.isIgnoringBatteryOptimizations(packageName)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun getIntentSystemPopup(uri: Uri): Intent {
        return Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            uri
        )
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun getIntentSettings(): Intent {
        return Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    }
}
