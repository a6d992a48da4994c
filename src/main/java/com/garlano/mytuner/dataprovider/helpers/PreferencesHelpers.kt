package com.garlano.mytuner.dataprovider.helpers

import android.content.Context
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.preference.PreferenceManager

/**
 * Settings in the default shared preferences, each under the key its string resource holds. Without
 * a context the default is given.
 */
object PreferencesHelpers {

    /**
     * A null context returns the default without reading anything. The key is the resource's
     * string, not its id.
     */
    fun getBooleanSetting(context: Context?, @StringRes key: Int, default: Boolean): Boolean =
        context?.let { PreferenceManager.getDefaultSharedPreferences(it).getBoolean(it.getString(key), default) }
            ?: default

    /**
     * A null result, from a missing key or a null context, falls back to the default.
     */
    fun getStringSetting(context: Context?, @StringRes key: Int, default: String?): String? =
        context?.let { PreferenceManager.getDefaultSharedPreferences(it).getString(it.getString(key), default) }
            ?: default

    fun setStringSetting(context: Context, @StringRes key: Int, value: String) {
        // The edit helper applies in the background; it does not commit synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit { putString(context.getString(key), value) }
    }
}
