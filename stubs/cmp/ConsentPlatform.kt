// Stand-in for a consent management platform (a CMP: an ad service, and none is served). It takes the
// consent region (EEA, UK, Switzerland) from the device's country, asks with a plain dialog, and
// stores the answer the IAB TCF way in the default SharedPreferences, where the app's TCF code reads
// it. It knows no Google additional-consent providers.
package cmp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.telephony.TelephonyManager
import androidx.preference.PreferenceManager
import java.util.Locale

class ConsentPlatform(private val context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Decides whether the TCF applies to this user and stores it as IABTCF_gdprApplies.
     */
    fun requestConsentInfo(onUpdated: (success: Boolean) -> Unit) {
        val applies = if (country() in CONSENT_REGION) 1 else 0
        prefs.edit().putInt(GDPR_APPLIES, applies).apply()
        onUpdated(true)
    }

    fun isConsentInfoKnown(): Boolean = prefs.contains(GDPR_APPLIES)

    fun isConsentRegion(): Boolean = prefs.getInt(GDPR_APPLIES, 0) == 1

    fun hasAnswer(): Boolean = prefs.contains(TC_STRING)

    /**
     * Accept consents to every purpose and vendor, reject to none.
     */
    fun showForm(activity: Activity, onAnswered: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Your privacy")
            .setMessage("We and our partners use your data to show personalised ads and measure them.")
            .setCancelable(false)
            .setPositiveButton("Accept") { _, _ -> store(true, onAnswered) }
            .setNegativeButton("Reject") { _, _ -> store(false, onAnswered) }
            .show()
    }

    private fun store(accepted: Boolean, onAnswered: () -> Unit) {
        val bit = if (accepted) "1" else "0"
        // IABTCF_TCString gets a fixed marker here, not a TC string encoded as the IAB TCF defines
        // it.
        prefs.edit()
            .putString(TC_STRING, if (accepted) "stand-in:accepted" else "stand-in:rejected")
            .putString("IABTCF_PurposeConsents", bit.repeat(PURPOSES))
            .putString("IABTCF_VendorConsents", bit.repeat(VENDORS))
            .putString("IABTCF_AddtlConsent", "2~~dv.")
            .commit()
        onAnswered()
    }

    private fun country(): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return listOf(telephony?.networkCountryIso, telephony?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }.orEmpty().uppercase(Locale.ROOT)
    }

    private companion object {
        const val GDPR_APPLIES = "IABTCF_gdprApplies"
        const val TC_STRING = "IABTCF_TCString"
        const val PURPOSES = 11
        const val VENDORS = 1300
        val CONSENT_REGION = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE",
            "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "GB", "CH"
        )
    }
}
