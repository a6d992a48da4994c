/*
 * Holds a whole number setting: each assignment stores the value and redraws the preference at
 * once.
 */
package com.garlano.ituner.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * A whole number picked in a dialog (SleepTimerPreferenceDialogFragment) and kept as an int.
 */
class NumberPickerPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {

    var value: Int = 0
        set(value) {
            field = value
            persistInt(value)
            notifyChanged()
        }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any = a.getInt(index, 0)

    override fun onSetInitialValue(defaultValue: Any?) {
        // Reads the stored int, falling back to the XML default, or zero when none was declared.
        value = getPersistedInt(defaultValue as? Int ?: 0)
    }
}
