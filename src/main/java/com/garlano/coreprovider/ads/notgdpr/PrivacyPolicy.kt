/*
 * Shows the privacy policy in a WebView inside an alert dialog with a single OK button that closes
 * it, and restyles that button once the dialog is on screen.
 */
package com.garlano.coreprovider.ads.notgdpr

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import androidx.core.content.ContextCompat
import com.garlano.coreprovider.ads.R
import com.garlano.coreprovider.ads.databinding.WebviewConsentLayoutBinding
import timber.log.Timber

internal object PrivacyPolicy {

    fun showScreen(activity: Activity) {
        // Any exception while inflating, loading or showing is logged and swallowed, so the
        // calling screen keeps running without the dialog.
        try {
            val binding: WebviewConsentLayoutBinding = WebviewConsentLayoutBinding.inflate(activity.layoutInflater)

            binding.webview.webViewClient = PrivacyPolicyWebViewClient(binding)
            binding.webview.settings.javaScriptEnabled = true
            binding.webview.loadUrl("https://www.policy-pages.example/mobile/privacy-policy/")

            // The empty listener leaves closing to the dialog's default dismiss on button click.
            val dialog = AlertDialog.Builder(activity)
                .setView(binding.root)
                .setNegativeButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ -> })
                .show()

            // getButton returns the button only after show has built the dialog, so the styling
            // has to follow show.
            val closeButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            closeButton.setBackgroundResource(R.drawable.legacy_ripple_consent_close)
            closeButton.setTextColor(ContextCompat.getColor(dialog.context, R.color.legacy_consent_light))
        } catch (e: Exception) {
            Timber.e(e, "Error while loading privacy terms")
        }
    }
}
