/*
 * Shows a web page, whose URL comes from the fragment arguments, inside a frameless dialog with a
 * transparent background that takes 90% of the screen in each direction. newInstance stores the
 * URL in the arguments. onCreateDialog styles and sizes the window. onCreateView inflates the
 * binding and keeps it in a field. onViewCreated sizes the window again, then wires up the
 * WebView, progress bar and close button. onDestroy stops any load in progress and drops the
 * binding.
 */
package com.tordato.countryradios.screens.survey

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.tordato.countryradios.databinding.DialogRemoteSurveyBinding

class RemoteSurveyDialog : DialogFragment() {

    companion object {
        private const val ARG_WEBVIEW_URL = "ARG_WEBVIEW_URL"

        /**
         * Create the dialog through this factory so that getSurveyUrl finds its argument;
         * requireArguments throws if no arguments were ever set.
         */
        fun newInstance(url: String) = RemoteSurveyDialog().apply {
            arguments = bundleOf(ARG_WEBVIEW_URL to url)
        }
    }

    /**
     * Set in onCreateView and cleared in onDestroy; the !! in onViewCreated relies on onCreateView
     * running first.
     */
    var binding: DialogRemoteSurveyBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setStyle(STYLE_NO_FRAME, android.R.style.Theme)
        // resize dialog
        resizeDialog(dialog)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        DialogRemoteSurveyBinding.inflate(layoutInflater).run {
            binding = this
            return root
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        resizeDialog(requireDialog())
        initScreen(binding!!)
    }

    override fun onDestroy() {
        binding?.webview?.stopLoading()
        binding = null
        super.onDestroy()
    }

    fun getSurveyUrl(): String? = requireArguments().getString(
        ARG_WEBVIEW_URL
    )

    fun resizeDialog(dialog: Dialog) {
        val displayMetrics = DisplayMetrics()
        val windowManager = requireActivity().windowManager
        val window = dialog.window
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val params = WindowManager.LayoutParams()
        params.copyFrom(window!!.attributes)
        // Example: a 1080×2400 px display gives a 972×2160 px window, since toInt truncates the
        // scaled values.
        params.width = (displayMetrics.widthPixels * 0.9f).toInt()
        params.height = (displayMetrics.heightPixels * 0.9f).toInt()
        window.attributes = params
    }

    fun initScreen(binding: DialogRemoteSurveyBinding) {
        val webview: WebView = binding.webview
        webview.settings.javaScriptEnabled = true
        binding.progressBar.visibility = View.VISIBLE
        // A missing URL argument loads an empty string instead of throwing.
        webview.loadUrl(getSurveyUrl().orEmpty())
        // The client is attached after loadUrl has been called; its onPageFinished hides the
        // progress bar that was made visible above.
        binding.webview.webViewClient = object : WebViewClient() {
            // hide the loading indicator once the survey page is shown
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.progressBar.visibility = View.GONE
            }
        }
        binding.closeButton.setOnClickListener { dismiss() }
    }
}
