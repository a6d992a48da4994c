/*
 * Shows a non-cancelable alert dialog. Its title, message and button labels come from the
 * arguments set by newDialog and are read lazily the first time onCreateDialog uses them. Only the
 * positive button reaches the listener, which is the parent fragment. The listener receives this
 * fragment's tag, so one parent can tell several dialogs apart; the negative button only closes
 * the dialog.
 */
package com.tordato.utils.dialogs

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.tordato.countryradios.R

class MessageDialog : DialogFragment() {
  val title: String? by lazy { requireArguments().getString(ARG_TITLE, null) }
  val message: String? by lazy { requireArguments().getString(ARG_MESSAGE) }
  val positive: String? by lazy { requireArguments().getString(ARG_POSITIVE) }
  val negative: String? by lazy { requireArguments().getString(ARG_NEGATIVE, null) }

  var listener: Listener? = null

  init {
    // With this false, back and outside taps do not close the dialog, so only a button can end it.
    isCancelable = false
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The dialog must be shown from a fragment's child fragment manager, and that parent must
    // implement Listener; otherwise requireParentFragment or the cast throws.
    listener = requireParentFragment() as Listener
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
    return AlertDialog.Builder(requireContext(), R.style.Best_Base_Dialog)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(positive) { _, _ -> listener!!.onDialogConfirmed(tag) }
      .setNegativeButton(negative, null)
      .create()
  }

  interface Listener {
    fun onDialogConfirmed(tag: String?)
  }

  companion object {
    private const val ARG_TITLE = "ARG_TITLE"
    private const val ARG_MESSAGE = "ARG_MESSAGE"
    private const val ARG_POSITIVE = "ARG_POSITIVE"
    private const val ARG_NEGATIVE = "ARG_NEGATIVE"

    fun newDialog(
      title: String?,
      message: String?,
      positive: String?,
      negative: String?,
    ): MessageDialog {
      val args =
        bundleOf(
          ARG_TITLE to title,
          ARG_MESSAGE to message,
          ARG_POSITIVE to positive,
          ARG_NEGATIVE to negative,
        )
      return MessageDialog().apply { arguments = args }
    }
  }
}
