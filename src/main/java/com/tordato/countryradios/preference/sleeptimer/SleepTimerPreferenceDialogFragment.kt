/*
 * Dialog for a NumberPickerPreference that lets the user pick a sleep timer length from 1 to 100
 * minutes and, on OK, stores it through the preference if its change listener allows. The view is
 * inflated in onCreateDialogView, then bound again in onBindDialogView, which keeps the binding in
 * the field for onDialogClosed.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.content.Context
import android.view.View
import androidx.core.os.bundleOf
import androidx.preference.PreferenceDialogFragmentCompat
import com.garlano.ituner.preference.NumberPickerPreference
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.PreferenceSleepTimerDialogBinding

class SleepTimerPreferenceDialogFragment : PreferenceDialogFragmentCompat() {

    companion object {
        fun newInstance(key: String): SleepTimerPreferenceDialogFragment {
            val f = SleepTimerPreferenceDialogFragment()
            // The base dialog fragment looks up its preference by this "key" argument.
            f.arguments = bundleOf("key" to key)
            return f
        }
    }

    private lateinit var binding: PreferenceSleepTimerDialogBinding

    override fun onCreateDialogView(context: Context): View {
        val binding = PreferenceSleepTimerDialogBinding.inflate(layoutInflater).apply {
            minutesLabel.text = context.getString(R.string.TRANS_PREF_SLEEP_TIMER_SUMMARY, "")
        }

        return binding.root
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        binding = PreferenceSleepTimerDialogBinding.bind(view)

        binding.number.run {
            minValue = 1
            maxValue = 100
            wrapSelectorWheel = true
            value = (preference as NumberPickerPreference).value
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // Clearing focus makes the picker commit any number typed into its text field before
            // value is read.
            binding.number.clearFocus()

            val value = binding.number.value
            val preference = preference as NumberPickerPreference

            // If a change listener returns false, the change is vetoed and the stored value stays
            // as it was.
            if (preference.callChangeListener(value)) {
                preference.value = value
            }
        }
    }
}
