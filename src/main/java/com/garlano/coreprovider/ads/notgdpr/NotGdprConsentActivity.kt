/*
 * Shows a consent screen to users outside GDPR: onCreate inflates the layout, titles it with the
 * host app's name, wires the buttons and rewrites texts that mention myTuner. A Yes or No tap
 * records the choice through the shared AdsConsent instance and closes the screen, while the
 * message link opens the privacy-policy dialog. Callers start it with the intent built in the
 * companion object.
 */
package com.garlano.coreprovider.ads.notgdpr

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garlano.coreprovider.ads.databinding.ActivityNotGdprConsentBinding
import com.garlano.coreprovider.consent.AdsConsent

internal class NotGdprConsentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNotGdprConsentBinding
    /**
     * Resolved by name at runtime, so the host app must define a string resource called
     * app_header_name; the lookup happens once, on first use.
     */
    private val myAppName: String by lazy {
        getString(resources.getIdentifier("app_header_name", "string", packageName))
    }
    private lateinit var adsConsent: AdsConsent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotGdprConsentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvTitle.text = myAppName

        // AdsConsent.instance must be set before this activity starts, otherwise the !! throws and
        // onCreate fails.
        adsConsent = AdsConsent.instance!!

        initClickListeners()
        showLoading()
        replaceMyTunerStrings()
        showConsentLayout()
    }

    companion object {
        fun intent(context: Context?): Intent {
            return Intent(context, NotGdprConsentActivity::class.java)
        }
    }

    private fun updateConsent(consent: Boolean) {
        adsConsent.changeConsentForNotGdprUsers(consent)
    }

    private fun initClickListeners() {
        binding.tvMessageLink.setOnClickListener {
            PrivacyPolicy.showScreen(this)
        }

        // Both buttons pass the choice to AdsConsent before finish, so the screen closes only
        // after the consent call has returned.
        binding.btnConsentYes.setOnClickListener {
            updateConsent(true)
            finish()
        }

        binding.btnConsentNo.setOnClickListener {
            updateConsent(false)
            finish()
        }
    }

    private fun showLoading() {
        binding.crConsentLayout.visibility = View.INVISIBLE
        binding.pbConsentLoading.visibility = View.VISIBLE
    }

    private fun showConsentLayout() {
        binding.pbConsentLoading.visibility = View.INVISIBLE
        binding.crConsentLayout.visibility = View.VISIBLE
    }

    /**
     * Replaces every occurrence of myTuner, in any letter case, with the app name in the messages,
     * link and buttons; for example, with app name Radio X, Support MYTUNER becomes Support Radio
     * X. It reads the current texts, so it must run after the layout is inflated.
     */
    private fun replaceMyTunerStrings() {
        val myTuner = "myTuner"
        binding.tvMessageFirst.text = binding.tvMessageFirst.text.replace(myTuner.toRegex(RegexOption.IGNORE_CASE), myAppName)
        binding.tvMessageSecond.text = binding.tvMessageSecond.text.replace(myTuner.toRegex(RegexOption.IGNORE_CASE), myAppName)
        binding.tvMessageThird.text = binding.tvMessageThird.text.replace(myTuner.toRegex(RegexOption.IGNORE_CASE), myAppName)
        binding.tvMessageLink.text = binding.tvMessageLink.text.replace(myTuner.toRegex(RegexOption.IGNORE_CASE), myAppName)
        binding.btnConsentNo.text = binding.btnConsentNo.text.replace(myTuner.toRegex(RegexOption.IGNORE_CASE), myAppName)
        binding.btnConsentYes.text = binding.btnConsentYes.text.replace(myTuner.toRegex(RegexOption.IGNORE_CASE), myAppName)
    }
}
