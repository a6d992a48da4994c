/*
 * Keeps two preference flags that gate the consent dialog: one is set after the dialog is shown
 * and one by disableConsentDialog, and showDynamicDialog checks both before showing.
 */
package com.tordato.countryradios.screens.datacollection

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.tordato.countryradios.R
import com.tordato.topsmenu.screens.TopsMenuConsentDialog

/**
 * The data collection dialog: the tops-menu consent dialog with the app's texts. It shows once, and
 * not at all once the CMP answer has disabled it.
 */
object DataCollectionWarningRemote {
    /**
     * Written only by showDynamicDialog.
     */
    private const val KEY_DISPLAYED = "DATA_COLLECTION_DIALOG_DISPLAYED"
    /**
     * Written only by disableConsentDialog.
     */
    private const val KEY_DISABLED = "DATA_COLLECTION_DIALOG_DISABLED"

    fun wasDialogDisplayed(application: Application): Boolean =
        PreferenceManager.getDefaultSharedPreferences(application).getBoolean(KEY_DISPLAYED, false)

    fun disableConsentDialog(application: Application) {
        // apply writes in the background, but the flag reads true at once in this process.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean(KEY_DISABLED, true).apply()
    }

    fun showDynamicDialog(activity: FragmentActivity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity.application)
        if (preferences.getBoolean(KEY_DISABLED, false) || wasDialogDisplayed(activity.application)) {
            return
        }
        TopsMenuConsentDialog.newInstance(
            activity.getString(R.string.topsmenu_dialog_title),
            activity.getString(R.string.topsmenu_dialog_message),
            activity.getString(R.string.topsmenu_dialog_continue),
            activity.getString(R.string.topsmenu_privacy_policy_url),
        ).show(activity.supportFragmentManager, "data_collection_warning")
        // The flag is set as soon as show is called, so the dialog counts as displayed even if the
        // user leaves it without tapping continue.
        preferences.edit().putBoolean(KEY_DISPLAYED, true).apply()
    }
}
