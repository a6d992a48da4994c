/*
 * Holds the consent popup timing: minutes after first launch, minutes between showings, and a
 * show-every-time flag. parse reads each field on its own, clamps negatives to 0, and uses the
 * DEFAULT value when a key is missing or has the wrong type.
 */
package com.tordato.countryradios.remoteconfig.cmppopup

import com.garlano.ituner.MyApplication
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class CmpPopupConfiguration(
    val timeSinceFirstLaunchMinutes: Long,
    val showEveryTimePeriodMinutes: Int,
    val shouldShowEveryTime: Boolean = false,
) {
    /**
     * When the popup last showed in show-every-time mode, as AdsConsent.updateExtraShowPreference
     * keeps it; -1 before the first time.
     */
    val lastShownTimestampMillis: Long
        get() = MyApplication.instance.adsConsent.getExtraShowTimestamp()

    companion object {
        // DEFAULT waits 0 minutes after first launch and sets the period to 7 × 24 × 60 = 10080
        // minutes.
        val DEFAULT = CmpPopupConfiguration(0, (TimeUnit.DAYS.toMinutes(7L)).toInt())
        fun parse(json: String): CmpPopupConfiguration {
            val root = JSONObject(json)
            return CmpPopupConfiguration(
                root.runCatching { getLong("time_since_first_launch_minutes").coerceAtLeast(0L) }.getOrDefault(DEFAULT.timeSinceFirstLaunchMinutes),
                root.runCatching { getInt("time_since_last_popup_minutes").coerceAtLeast(0) }.getOrDefault(DEFAULT.showEveryTimePeriodMinutes),
                root.optBoolean("show_every_time", DEFAULT.shouldShowEveryTime),
            )
        }
    }
}
