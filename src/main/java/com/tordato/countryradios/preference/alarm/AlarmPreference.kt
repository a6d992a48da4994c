/*
 * Shows and edits an alarm setting inside an androidx preference screen: an on/off toggle, a time
 * label and seven weekday toggle buttons. State is read from SharedPreferences when the preference
 * is attached to the hierarchy, then pushed into the views on each view-holder bind. Toggle and
 * weekday changes are written back at once through saveData, while the time is only displayed
 * here. Taps on the time go to a PropertyClicked listener, and the host calls updateTimeWidget
 * after the time has been stored.
 */
package com.tordato.countryradios.preference.alarm

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.ToggleButton
import androidx.annotation.StringRes
import androidx.core.view.children
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import com.garlano.ituner.preference.TimePreference
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.PreferenceAlarmBinding
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale

/**
 * This holds the string resource ID of the alarm-time key, not the key itself, so it must go
 * through getString before use.
 */
val KEY_ALARM_TIME = R.string.pref_key_alarm_time

internal class AlarmPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

  /**
   * Null until the first onBindViewHolder; the binding!! calls rely on that bind having happened,
   * which isInitialized reports.
   */
  private var binding: PreferenceAlarmBinding? = null

  /**
   * True only while onBindViewHolder fills the views, so checked-state changes made during that
   * fill are not saved.
   */
  private var isBindingViewHolder = false

  /**
   * Selected days as Calendar day numbers in string form, "1" for Sunday through "7" for Saturday,
   * as stored under pref_key_alarm_days.
   */
  private var weekdays: MutableSet<String> = mutableSetOf()
  /**
   * Assigned in readSharedPreferences, so it must not be read before onAttachedToHierarchy has
   * run.
   */
  lateinit var time: LocalTime
    private set

  // The locale is only picked to get a 24h or a 12h short time format
  private val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    .withLocale(if (DateFormat.is24HourFormat(context)) { Locale.FRENCH } else { Locale.US })

  private var alarmEnabled = false

  private var timeClickedListener: PropertyClicked? = null

  init {
    layoutResource = R.layout.preference_alarm
  }

  override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
    super.onAttachedToHierarchy(preferenceManager)

    readSharedPreferences()
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)

    val binding = PreferenceAlarmBinding.bind(holder.itemView)

    this.binding = binding

    // Set before isChecked is assigned below, so that assignment fires it; saveData then returns
    // early because isBindingViewHolder is true.
    binding.alarmOnOff.setOnCheckedChangeListener { button, isChecked ->
      alarmEnabled = isChecked
      updateIsEnabledDependencies(isChecked)

      saveData() //save immediately
    }

    isBindingViewHolder = true
    // Order matters: buttons are reordered and labelled first, then checked from weekdays, and the
    // day listeners are attached last so restoring state does not change weekdays.
    initWeekdays()
    binding.alarmOnOff.isChecked = alarmEnabled
    updateIsEnabledDependencies(alarmEnabled)
    bindTime()
    bindWeekdays()
    binding.alarmTime.setOnClickListener {
      // The listener receives the resolved key string, not the resource ID.
      val key = it.context.getString(KEY_ALARM_TIME)
      timeClickedListener?.onPropertyClicked(key)
    }

    setWeekdayChangeListeners()
    isBindingViewHolder = false
  }

  private fun prefKey(@StringRes keyRes: Int): String {
    return context.getString(keyRes)
  }

  private fun readSharedPreferences() {
    // Runs from onAttachedToHierarchy; a null preference store throws here.
    val sharedPrefs = sharedPreferences!!

    alarmEnabled = sharedPrefs.getBoolean(prefKey(R.string.pref_key_alarm), false)
    time = sharedPrefs.getString(prefKey(KEY_ALARM_TIME), "08:00").let { parseFireTime(it) }

    // Copied into a new mutable set so later add and remove calls never touch the set returned by
    // SharedPreferences.
    weekdays = sharedPrefs.getStringSet(prefKey(R.string.pref_key_alarm_days), null)?.toMutableSet() ?: mutableSetOf()
  }

  private fun parseFireTime(alarmTime: String?): LocalTime {
    // A null stored value falls back to midnight; a missing key falls back to the "08:00" default.
    return if (alarmTime != null) {
      val hourOfDay = TimePreference.getHour(alarmTime)
      val minute = TimePreference.getMinute(alarmTime)

      return LocalTime.of(hourOfDay, minute)
    } else {
      LocalTime.of(0, 0)
    }
  }

  private fun updateIsEnabledDependencies(isEnabled: Boolean) {
    binding!!.alarmTime.isEnabled = isEnabled
    // Every child of the weekday container follows the toggle, so days cannot be edited while the
    // alarm is off.
    binding!!.weekdays.children.forEach { it.isEnabled = isEnabled }
  }

  private fun initWeekdays() {
    val dayButtons = LinkedList(listOf(
      binding!!.monday,
      binding!!.tuesday,
      binding!!.wednesday,
      binding!!.thursday,
      binding!!.friday,
      binding!!.saturday,
      binding!!.sunday
    ))

    // The layout order Monday to Sunday is kept unless the default locale starts the week on
    // Sunday, in which case Sunday moves to the front.
    val weekStart = Calendar.getInstance().firstDayOfWeek
    val sundayIsFirst = weekStart == Calendar.SUNDAY
    if (sundayIsFirst) {
      dayButtons.removeLast()
      dayButtons.addFirst(binding!!.sunday)
    }

    // Removing and re-adding the same button views is what reorders them in the container.
    binding!!.weekdays.removeAllViews()
    dayButtons.forEach { binding!!.weekdays.addView(it) }

    // Each label is the first two characters of the translated name, e.g. "Monday" gives "Mo", for
    // both the on and off states.
    binding!!.monday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_MONDAY).take(2))
    binding!!.tuesday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_TUESDAY).take(2))
    binding!!.wednesday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_WEDNESDAY).take(2))
    binding!!.thursday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_THURSDAY).take(2))
    binding!!.friday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_FRIDAY).take(2))
    binding!!.saturday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_SATURDAY).take(2))
    binding!!.sunday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_SUNDAY).take(2))
  }

  private fun ToggleButton.setTextBoth(text: String) {
    this.textOff = text
    this.textOn = text
  }

  private fun bindTime() {
    val timeView = binding!!.alarmTime
    timeView.text = formatter.format(time)
  }

  private fun bindWeekdays() {
    // Numbers follow Calendar.SUNDAY = 1 through Calendar.SATURDAY = 7, whatever display order
    // initWeekdays chose.
    val allDays = listOf("1", "2", "3", "4", "5", "6", "7")
    allDays.forEach { dayNum ->
      val isOn = weekdays.contains(dayNum)

      when (dayNum) {
        "1" -> binding!!.sunday.isChecked = isOn
        "2" -> binding!!.monday.isChecked = isOn
        "3" -> binding!!.tuesday.isChecked = isOn
        "4" -> binding!!.wednesday.isChecked = isOn
        "5" -> binding!!.thursday.isChecked = isOn
        "6" -> binding!!.friday.isChecked = isOn
        "7" -> binding!!.saturday.isChecked = isOn
      }
    }
  }

  private fun setWeekdayChangeListeners() {
    // One listener serves all seven buttons and maps each button back to its day number; any other
    // button is ignored.
    val listener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
      val dayNum = when (button) {
        binding?.sunday -> "1"
        binding?.monday -> "2"
        binding?.tuesday -> "3"
        binding?.wednesday -> "4"
        binding?.thursday -> "5"
        binding?.friday -> "6"
        binding?.saturday -> "7"
        else -> null
      }

      if (dayNum != null) {
        if (isChecked) {
          weekdays.add(dayNum)
        } else {
          weekdays.remove(dayNum)
        }

        saveData()
      }
    }

    binding!!.monday.setOnCheckedChangeListener(listener)
    binding!!.tuesday.setOnCheckedChangeListener(listener)
    binding!!.wednesday.setOnCheckedChangeListener(listener)
    binding!!.thursday.setOnCheckedChangeListener(listener)
    binding!!.friday.setOnCheckedChangeListener(listener)
    binding!!.saturday.setOnCheckedChangeListener(listener)
    binding!!.sunday.setOnCheckedChangeListener(listener)
  }

  interface PropertyClicked {
    fun onPropertyClicked(key: String)
  }

  fun setTimeClickListener(listener: PropertyClicked) {
    timeClickedListener = listener
  }

  private fun saveData() {
    // Writes are skipped while onBindViewHolder restores widget states, since those changes come
    // from stored data.
    if (isBindingViewHolder) { return }

    val settings = sharedPreferences ?: return
    val editor = settings.edit()
    editor.putBoolean(prefKey(R.string.pref_key_alarm), alarmEnabled)
    // Only the enabled flag and the days are written here; the time key is not touched.
    editor.putStringSet(prefKey(R.string.pref_key_alarm_days), weekdays.toSet())
    editor.apply()
  }

  fun isInitialized(): Boolean {
    return this.binding != null
  }

  fun getAlarmEnabled(): Boolean {
    return alarmEnabled
  }

  /**
   * Only call this method after [isInitialized] is true
   */
  fun setAlarmEnabled(isChecked: Boolean) {
    // Before the first bind the call does nothing, so the value is neither stored nor shown.
    if (!isInitialized()) { return }

    this.alarmEnabled = isChecked
    this.binding!!.alarmOnOff.isChecked = isChecked

    updateIsEnabledDependencies(isChecked)

    saveData() //save immediately
  }

  fun updateTimeWidget() {
    if (!isInitialized()) { return }

    val sharedPrefs = sharedPreferences ?: return
    // The time is re-read from storage and the label refreshed; nothing happens before the first
    // bind.
    this.time = sharedPrefs.getString(prefKey(KEY_ALARM_TIME), "08:00").let { parseFireTime(it) }
    bindTime()
  }
}
