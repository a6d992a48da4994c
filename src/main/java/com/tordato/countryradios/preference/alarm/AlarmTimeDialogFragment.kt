/*
 * Shows a dialog with a time picker set to a LocalTime argument and, when OK is pressed, writes
 * the chosen time as an "hour:minute" string into the default shared preferences under the key
 * passed in. newInstance packs the key and time into the arguments, onCreateDialog reads the time
 * back and builds the dialog, and saveData reads the key and the picker's fields.
 */
package com.tordato.countryradios.preference.alarm

import android.text.format.DateFormat
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.garlano.ituner.ui.view.SamsungTimePicker
import java.time.LocalTime

class AlarmTimeDialogFragment : DialogFragment() {

    companion object {
        private const val EXTRA_PREF_KEY = "com.tordato.EXTRA_PREF_KEY"
        private const val EXTRA_INITIAL_VALUE = "com.tordato.EXTRA_INITIAL_VALUE"

        fun newInstance(key: String, value: LocalTime): AlarmTimeDialogFragment {
            val f = AlarmTimeDialogFragment()
            // LocalTime is Serializable, so bundleOf stores it that way and onCreateDialog reads
            // it with getSerializable and casts it back.
            f.arguments = bundleOf(EXTRA_PREF_KEY to key, EXTRA_INITIAL_VALUE to value)
            return f
        }
    }

    private lateinit var picker: SamsungTimePicker

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        picker = SamsungTimePicker(context)
        // Follows the device's 12/24-hour setting.
        picker.setIs24HourView(DateFormat.is24HourFormat(context))

        val value = requireArguments().getSerializable(EXTRA_INITIAL_VALUE) as LocalTime
        picker.currentHour = value.hour
        picker.currentMinute = value.minute

        return AlertDialog.Builder(context).apply {
            setView(picker)
            setPositiveButton(android.R.string.ok) { _, _ -> saveData() }
            setNegativeButton(android.R.string.cancel, null)
        }.create()
    }

    fun saveData() {
        val key = requireArguments().getString(EXTRA_PREF_KEY)
        val hour = picker.currentHour
        val minute = picker.currentMinute

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        prefs.edit {
            // Neither part is zero-padded, so 7:05 is stored as "7:5".
            putString(key, "$hour:$minute")
        }
    }
}
