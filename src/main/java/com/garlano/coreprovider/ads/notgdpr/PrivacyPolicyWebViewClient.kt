package com.garlano.coreprovider.ads.notgdpr

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garlano.coreprovider.ads.databinding.WebviewConsentLayoutBinding

/**
 * Hides the progress bar once the privacy policy page has loaded.
 */
internal class PrivacyPolicyWebViewClient(
    private val binding: WebviewConsentLayoutBinding
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Runs on every finished page load; nothing here shows the bar again.
        binding.progressBar.visibility = View.GONE
    }
}
