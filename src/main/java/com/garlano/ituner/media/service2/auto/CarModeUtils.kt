package com.garlano.ituner.media.service2.auto

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object CarModeUtils {

    /**
     * True while the device is in car mode (Android Auto, a car dock).
     */
    fun isCarUiMode(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Only the mode type is compared, so a car mode with night mode still counts.
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR
    }
}
