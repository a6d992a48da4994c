/*
 * Asks the user to accept or reject ad consent, with texts and button order taken from Firebase
 * Remote Config. onCreate takes the shared AdsConsent from the application, wires clicks, shows a
 * spinner and starts the fetch. When the fetch completes, successfully or not, updateUI fills the
 * texts and orders the buttons, and the layout replaces the spinner. Either button records the
 * choice through updateConsent and closes the screen. The companion's showPrivacyPolicy opens a
 * policy page in a WebView dialog from any Activity.
 */
package com.tordato.countryradios.screens.preferences.consent

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.garlano.coreprovider.cast.GoogleCastVolumeHelper
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.ituner.MyApplication
import com.garlano.itunerlib.databinding.WebviewpreferenceLayoutBinding
import com.tordato.countryradios.databinding.ActivityConsentAdsBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.R

import timber.log.Timber

class ConsentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConsentAdsBinding
    private lateinit var adsConsent: AdsConsent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConsentAdsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // adsConsent is lateinit and must be assigned before the click listeners that use it are
        // wired.
        adsConsent = MyApplication.getInstance().adsConsent

        initClickListeners()
        // The consent layout stays invisible, keeping its space, until the remote texts are filled
        // in.
        showLoading()

        // Fetch server consent ads configuration
        firebaseRemoteConfigFetch()
    }

    /**
     * The "consert_ads" value split on "|" must give at least eight parts, or indexing throws.
     * Index 0 is not read, index 1 picks the button order, and indices 2 to 7 fill the texts with
     * "-app_name-" replaced. For example, if app_name is "Radio", "Welcome to -app_name-" becomes
     * "Welcome to Radio". Any order value other than "1", including "2", puts No first.
     */
    fun updateUI(remoteConfig: FirebaseRemoteConfig) {
        // Split string and replace "-app_name-"
        val remoteConfigValues = remoteConfig.getString("consert_ads").split("|").toTypedArray()
        val appName = getString(R.string.app_name)

        binding.tvMessageFirst.text = remoteConfigValues[2].replace("-app_name-", appName)
        binding.tvMessageSecond.text = remoteConfigValues[3].replace("-app_name-", appName)
        binding.tvMessageThird.text = remoteConfigValues[4].replace("-app_name-", appName)
        binding.tvMessageLink.text = remoteConfigValues[5].replace("-app_name-", appName)
        binding.btnConsentNo.text = remoteConfigValues[6].replace("-app_name-", appName)
        binding.btnConsentYes.text = remoteConfigValues[7].replace("-app_name-", appName)

        // The second value selects which button is shown first
        when (remoteConfigValues[1]) {
            "2" -> showConsentNoFirst()
            "1" -> showConsentYesFirst()
            else -> showConsentNoFirst()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume keys go to the cast helper first, and normal key handling runs only if the helper
        // did not consume the event.
        return GoogleCastVolumeHelper.processVolumeEvents(event) || super.dispatchKeyEvent(event)
    }

    /**
     * Errors from AdsConsent are logged and reported but not rethrown, so the click handlers still
     * reach finish.
     */
    fun updateConsent(isYes: Boolean) {
        try {
            if (isYes) {
                adsConsent.consentAccepted()
            } else {
                adsConsent.consentRejected()
            }
        } catch (e: Exception) {
            Timber.e(e, "Consent error while choosing option " + (if (isYes) "YES" else "NO"))
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun initClickListeners() {
        // The policy opens as a dialog over this activity, leaving the consent screen in place.
        binding.tvMessageLink.setOnClickListener { showPrivacyPolicy(this) }

        binding.btnConsentYes.setOnClickListener {
            updateConsent(true)
            // The activity closes after either choice, even when recording the consent failed.
            finish()
        }

        binding.btnConsentNo.setOnClickListener {
            updateConsent(false)
            finish()
        }
    }

    fun showLoading() {
        binding.crConsentLayout.visibility = View.INVISIBLE
        binding.pbConsentLoading.visibility = View.VISIBLE
    }

    fun showConsentLayout() {
        binding.pbConsentLoading.visibility = View.INVISIBLE
        binding.crConsentLayout.visibility = View.VISIBLE
    }

    fun firebaseRemoteConfigFetch() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        // The listener is scoped to this activity and runs on failure too, in which case getString
        // returns the last activated or default value.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) {
            updateUI(remoteConfig)
            showConsentLayout()
        }
    }

    /**
     * Shows the No button first.
     */
    fun showConsentNoFirst() {
        // The buttons are already children of the container, so it is cleared first. Their new
        // order is the order in which they are added back.
        binding.crConsentButtonsContainer.removeAllViews()
        binding.crConsentButtonsContainer.addView(binding.btnConsentNo)
        binding.crConsentButtonsContainer.addView(binding.btnConsentYes)
    }

    /**
     * Shows the Yes button first.
     */
    fun showConsentYesFirst() {
        binding.crConsentButtonsContainer.removeAllViews()
        binding.crConsentButtonsContainer.addView(binding.btnConsentYes)
        binding.crConsentButtonsContainer.addView(binding.btnConsentNo)
    }

    companion object {
        fun showPrivacyPolicy(activity: Activity) {
            try {
                // Each call inflates a fresh layout, so every dialog gets its own WebView.
                val binding = WebviewpreferenceLayoutBinding.inflate(activity.layoutInflater)

                binding.webview.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // The progress bar is hidden only when a page finishes loading.
                        binding.progressBar.visibility = View.GONE
                    }
                }
                // JavaScript is enabled for the loaded policy page.
                binding.webview.settings.javaScriptEnabled = true
                binding.webview.loadUrl("https://www.privacy-host.example/mobile/privacy-policy/")

                val dialog = AlertDialog
                    .Builder(activity)
                    .setView(binding.root)
                    .setNegativeButton(R.string.TRANS_PREF_CLOSE) { _, _ -> }
                    .show()

                // The negative button exists only after show(), so it is styled afterwards.
                with(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)) {
                    setBackgroundResource(R.drawable.ripple_consent_close)
                    setTextColor(ContextCompat.getColor(dialog.context, R.color.v_best_color_light))
                }
            } catch (e: Exception) {
                // On any exception while building or showing the dialog, the error is logged and
                // reported, and no dialog appears.
                Timber.e(e, "Error while loading privacy terms")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }
}
