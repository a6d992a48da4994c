/*
 * Shows a dialog with a number picker for the sleep timer length in minutes, starting at the Int
 * passed to newInstance, and on OK writes the picked Int into the default shared preferences under
 * the passed key. The binding is kept in a field because the OK callback, saveData, reads the
 * picker from it after onCreateDialog has built the view.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.PreferenceSleepTimerDialogBinding

class SleepTimerDurationDialogFragment : DialogFragment() {

    companion object {
        private const val EXTRA_PREF_KEY = "com.tordato.EXTRA_PREF_KEY"
        private const val EXTRA_INITIAL_VALUE = "com.tordato.EXTRA_INITIAL_VALUE"

        fun newInstance(key: String, value: Int): SleepTimerDurationDialogFragment {
            val f = SleepTimerDurationDialogFragment()
            f.arguments = bundleOf(EXTRA_PREF_KEY to key, EXTRA_INITIAL_VALUE to value)
            return f
        }
    }

    private lateinit var binding: PreferenceSleepTimerDialogBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val dialogTitle = getString(R.string.TRANS_PREF_SLEEP_TIMER)
        val dialogValue = requireArguments().getInt(EXTRA_INITIAL_VALUE)

        binding = PreferenceSleepTimerDialogBinding.inflate(layoutInflater).also {
            // The summary format gets an empty argument, so the label shows its text with no
            // number filled in.
            it.minutesLabel.text =
                context.getString(R.string.TRANS_PREF_SLEEP_TIMER_SUMMARY, "")

            // The range is 1 to 100 minutes, and with wrapping on, scrolling past 100 comes back
            // to 1.
            it.number.minValue = 1
            it.number.maxValue = 100
            it.number.wrapSelectorWheel = true
            it.number.value = dialogValue
        }

        return AlertDialog.Builder(context, R.style.BestAlertDialog).apply {
            setTitle(dialogTitle)
            setView(binding.root)
            setPositiveButton(android.R.string.ok) { _, _ -> saveData() }
            // Cancel has no listener, so nothing is written and the stored value stays as it was.
            setNegativeButton(android.R.string.cancel, null)
        }.create()
    }

    private fun saveData() {
        val key = requireArguments().getString(EXTRA_PREF_KEY)
        val value = binding.number.value

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        prefs.edit {
            putInt(key, value)
        }
    }
}
