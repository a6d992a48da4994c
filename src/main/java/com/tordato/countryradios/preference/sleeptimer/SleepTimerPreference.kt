/*
 * Backs a settings row for a sleep timer that shows the chosen duration, a play/pause button and,
 * while the timer runs, the time it will stop. State is read from shared preferences on attach,
 * held in fields, and pushed into the row's views on each bind. The start timestamp is written
 * back whenever the timer is toggled, and a stored timestamp above zero means the timer is
 * running. The duration is not written here: a tap on it goes to the listener, and
 * updateDurationWidget rereads the stored value afterwards.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import com.garlano.ituner.utils.Utils
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.PreferenceSleepTimerBinding
import java.text.DateFormat
import java.util.Date

/**
 * Resource ids of the preference key strings; prefKey turns them into the actual keys through the
 * context.
 */
val KEY_SLEEP_TIMER_DURATION = R.string.pref_key_sleep_timer_duration
val KEY_SLEEP_TIMER_STARTED_TIMESTAMP = R.string.pref_key_sleep_timer_started_timestamp

class SleepTimerPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    interface PropertyClicked {
        fun onDurationClicked(key: String, value: Int)
        fun onTimerStarted(startTimeMs: Long, endTimeMs: Long)
        fun onTimerStopped()
    }

    companion object

    /**
     * Receives duration taps and the timer start and stop from the play button; setTimerEnabled
     * does not notify it.
     */
    private var listener: PropertyClicked? = null

    private var sleepTimerMinutes: Int = 0
    private var isTimerActive: Boolean = false
    private var startedTimestamp: Long = 0
    /**
     * True only while onBindViewHolder runs, and saveData skips writing during that span.
     */
    private var isBindingViewHolder: Boolean = false

    private lateinit var binding: PreferenceSleepTimerBinding

    init {
        layoutResource = R.layout.preference_sleep_timer
    }

    fun setPropertyClickListener(listener: PropertyClicked) {
        this.listener = listener
    }

    fun setTimerEnabled(enabled: Boolean) {
        // binding is lateinit and set only in onBindViewHolder, so before the first bind these
        // public update methods return without touching any view.
        if (!isInitialized()) {
            return
        }

        isTimerActive = enabled
        // Enabling starts the timer now, as the play button does.
        startedTimestamp = if (enabled) timerTimestamp() else 0
        onPlayPauseChanged()
        saveData()
    }

    fun updateDurationWidget() {
        if (!isInitialized()) {
            return
        }

        val prefs = sharedPreferences ?: return
        sleepTimerMinutes = prefs.getInt(prefKey(KEY_SLEEP_TIMER_DURATION), 15)
        bindDuration()
    }

    fun updatePlayPauseWidget() {
        if (!isInitialized()) {
            return
        }

        val prefs = sharedPreferences ?: return
        startedTimestamp = prefs.getLong(prefKey(KEY_SLEEP_TIMER_STARTED_TIMESTAMP), 0)
        isTimerActive = startedTimestamp > 0
        onPlayPauseChanged()
    }

    override fun onAttachedToHierarchy(preferenceManager: PreferenceManager?) {
        super.onAttachedToHierarchy(preferenceManager)
        readSharedPreferences()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // A recycled holder may carry a different view, so the binding is rebuilt on each bind and
        // the click listeners are attached again.
        binding = PreferenceSleepTimerBinding.bind(holder.itemView)
        isBindingViewHolder = true
        bindDuration()
        updatePlayPauseVisibility()
        updateStopLabel()
        setClickListeners()
        isBindingViewHolder = false
    }

    private fun isInitialized(): Boolean {
        return this::binding.isInitialized
    }

    private fun prefKey(@StringRes key: Int): String {
        return context.getString(key)
    }

    private fun readSharedPreferences() {
        // Called from onAttachedToHierarchy after the base class has attached the preference
        // manager; a 15-minute duration is used when none is stored.
        val prefs = sharedPreferences!!
        sleepTimerMinutes = prefs.getInt(prefKey(R.string.pref_key_sleep_timer_duration), 15)
        startedTimestamp = prefs.getLong(prefKey(KEY_SLEEP_TIMER_STARTED_TIMESTAMP), 0)
        isTimerActive = startedTimestamp > 0
    }

    private fun saveData() {
        if (isBindingViewHolder) {
            return
        }

        val prefs = sharedPreferences ?: return
        // Only the start timestamp is stored, and it is 0 when stopped, which
        // updatePlayPauseWidget and readSharedPreferences read as stopped.
        val timestamp = if (isTimerActive) startedTimestamp else 0L

        prefs.edit {
            putLong(prefKey(R.string.pref_key_sleep_timer_started_timestamp), timestamp)
        }
    }

    fun bindDuration() {
        // Minutes are turned into seconds for the formatter, so 15 minutes becomes 900.
        val durationSeconds = sleepTimerMinutes * 60
        val text = Utils.makeDurationMinutesString(durationSeconds)
        binding.sleepTimerDuration.text = text
    }

    fun onPlayPauseChanged() {
        updatePlayPauseVisibility()
        updateStopLabel()
    }

    fun updatePlayPauseVisibility() {
        val vectorId = if (isTimerActive) R.drawable.mytuner_vec_pause
        else R.drawable.mytuner_vec_play

        binding.playPauseButton.setImageResource(vectorId)
        binding.sleepTimerDuration.isEnabled = !isTimerActive
    }

    fun updateStopLabel() {
        if (!isTimerActive) {
            // INVISIBLE keeps the label's space in the layout, so the row keeps its size when the
            // timer starts or stops.
            binding.stoppingAt.visibility = View.INVISIBLE
            return
        }

        // For example, a start at 22:00 with 30 minutes adds 30 × 60000 = 1,800,000 ms, so the
        // label shows 22:30 in the locale's short time format.
        val timerLength = sleepTimerMinutes * 60000L
        val reproductionFinishedTimestamp = startedTimestamp + timerLength
        val endDate = Date(reproductionFinishedTimestamp)
        val endTimeStr =
            DateFormat.getTimeInstance(DateFormat.SHORT).format(endDate)

        // TODO fix this hardcoded string with a support library compatible solution
        binding.stoppingAt.apply {
            visibility = View.VISIBLE
            text = "Stopping at $endTimeStr"
        }
    }

    fun setClickListeners() {
        binding.sleepTimerDuration.run {
            setOnClickListener {
                val key = it.context.getString(KEY_SLEEP_TIMER_DURATION)
                listener?.onDurationClicked(key, sleepTimerMinutes)
            }
        }

        binding.playPauseButton.run {
            setOnClickListener {
                // Toggles the state, stamps or clears the start time, refreshes the views and
                // stores the timestamp before telling the listener.
                isTimerActive = !isTimerActive
                startedTimestamp = if (isTimerActive) timerTimestamp() else 0
                onPlayPauseChanged()
                saveData()

                if (isTimerActive) {
                    val timerLength = sleepTimerMinutes * 60000L
                    // This is the same end time the stop label shows, so 15 minutes adds 900,000
                    // ms to the start.
                    val endTimeMs = startedTimestamp + timerLength
                    listener?.onTimerStarted(startedTimestamp, endTimeMs)
                } else {
                    listener?.onTimerStopped()
                }
            }
        }
    }

    /**
     * Every newly set start time in this class comes from this method.
     */
    @VisibleForTesting
    fun timerTimestamp(): Long {
        return System.currentTimeMillis()
    }
}
