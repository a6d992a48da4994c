/*
 * Shows a consent dialog. Its title, HTML message and Continue label come from the arguments
 * bundle that newInstance builds. Once the view exists, the texts are applied and the message's
 * links are rewired so that a tap on the privacy policy link goes to the hosting Listener instead
 * of being opened directly. The Listener is taken from the context in onAttach and cleared in
 * onDetach, so callbacks only work while the dialog is attached.
 */
package com.tordato.topsmenu.screens

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.tordato.topsmenu.R
import com.tordato.topsmenu.databinding.DialogTopsMenuConsentBinding

class TopsMenuConsentDialog : DialogFragment() {
  lateinit var binding: DialogTopsMenuConsentBinding

  var listener: Listener? = null

  companion object {
    fun newInstance(
      title: String,
      message: String,
      continueLabel: String,
      privacyPolicyUrl: String,
    ) =
      TopsMenuConsentDialog().apply {
        // These keys must match the ones applyTranslations reads back; a mismatch yields null
        // strings there.
        arguments =
          bundleOf(
            "topsmenu.dialog.title" to title,
            "topsmenu.dialog.message" to message,
            "topsmenu.dialog.continue" to continueLabel,
            "topsmenu.dialog.privacy_policy_url" to privacyPolicyUrl,
          )
      }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The hosting context must implement Listener, otherwise this cast throws.
    listener = context as Listener
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val themeId = android.R.style.Theme_Material_Light_Dialog_NoActionBar
    return Dialog(requireContext(), themeId).apply {
      setCancelable(true)
      // A tap outside cancels the dialog, which also ends in onDismiss and the dismissedDialog
      // callback.
      setCanceledOnTouchOutside(true)

      // Rounded dialog background
      window?.setBackgroundDrawableResource(R.drawable.dialog_rounded_background)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    binding = DialogTopsMenuConsentBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    applyTranslations(binding)
    initActions(binding)
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Every dismissal, whether by Continue, back or a tap outside, reports to the listener, which
    // must still be attached; a teardown for a configuration change is no dismissal.
    if (activity?.isChangingConfigurations != true) listener!!.dismissedDialog()
  }

  fun applyTranslations(binding: DialogTopsMenuConsentBinding) {
    val args = requireArguments()
    val title = args.getString("topsmenu.dialog.title")
    val message = args.getString("topsmenu.dialog.message")
    val continueLabel = args.getString("topsmenu.dialog.continue")
    val privacyPolicyUrl = args.getString("topsmenu.dialog.privacy_policy_url")

    binding.title.text = title
    // FROM_HTML_MODE_LEGACY turns anchor tags into URLSpans, which handleUrlClicks then replaces.
    // The message argument is required: without it, the !! throws.
    binding.message.text = HtmlCompat.fromHtml(message!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
    binding.btnContinue.text = continueLabel

    // For example, the message "Read the <a href='P'>policy</a>" yields a link over "policy" with
    // url P. Tapping it calls the listener only when P equals privacyPolicyUrl; any other link in
    // the message does nothing when tapped.
    handleUrlClicks(binding.message) { url ->
      if (url == privacyPolicyUrl) {
        listener!!.clickedShowPrivacyPolicy()
      }
    }
  }

  fun initActions(binding: DialogTopsMenuConsentBinding) {
    // dismiss() leads to onDismiss, so Continue is reported as dismissedDialog, the same as any
    // other dismissal.
    binding.btnContinue.setOnClickListener { dismiss() }
  }

  fun handleUrlClicks(view: TextView, onClicked: ((url: String) -> Unit)?) {
    val messageText = SpannableStringBuilder.valueOf(view.text)
    // getSpans returns an array, so changing the spans inside this loop does not disturb the
    // iteration.
    for (span in messageText.getSpans(0, messageText.length, URLSpan::class.java)) {
      messageText.setSpan(
        object : ClickableSpan() {
          override fun onClick(widget: View) {
            onClicked?.invoke(span.url)
          }
        },
        messageText.getSpanStart(span),
        messageText.getSpanEnd(span),
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
      )
      // Removing the URLSpan leaves the new ClickableSpan as the only handler over that range, so
      // the default URLSpan action of opening the link is not triggered.
      messageText.removeSpan(span)
    }
    view.text = messageText
    // Without LinkMovementMethod the TextView does not pass taps to ClickableSpans, so no link
    // would respond.
    view.movementMethod = LinkMovementMethod.getInstance()
  }

  interface Listener {
    fun clickedShowPrivacyPolicy()

    fun dismissedDialog()
  }
}
