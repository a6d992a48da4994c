/*
 * Shows or hides the two clock views together and, when showing them, links them through a text
 * watcher so each change to invisibleClock's text is rewritten into realClock.
 */
package com.tordato.countryradios.screens.player

import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan
import androidx.core.view.isVisible
import com.tordato.countryradios.databinding.IncludeClockModeBinding

/**
 * The hidden clock formats the time; its text is copied into the visible clock with the AM/PM
 * suffix shrunk. Each call with visible true replaces the watcher that an earlier call added,
 * which the hidden clock keeps as its tag.
 */
fun IncludeClockModeBinding.applyClockModeElements(visible: Boolean) {
        invisibleClock.isVisible = visible
        realClock.isVisible = visible
        if (visible) {
            // Created once per call and reused by every update from this watcher: the zero-size
            // span hides the character just before AM/PM, and the other span draws the suffix at
            // 35% size.
            val zeroSizeSpan = RelativeSizeSpan(0F)
            val smallerSpan = RelativeSizeSpan(.35F)
            val amOrPm = listOf("AM", "PM")
            (invisibleClock.tag as? TextWatcher)?.let(invisibleClock::removeTextChangedListener)
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                    Unit

                override fun afterTextChanged(s: Editable?) {
                    realClock.text =
                        s?.let {
                            // Example: "10:45 PM" gives ampmStart 6, so index 5 (the space) gets
                            // size 0 and indexes 6 to 8 get size .35. Text without AM or PM, such
                            // as a 24-hour time, is copied unchanged, and null text sets realClock
                            // to null.
                            val ampmStart = it.indexOfAny(amOrPm)
                            if (ampmStart == -1) {
                                s
                            } else {
                                SpannableString(it).apply {
                                    this.setSpan(
                                        zeroSizeSpan,
                                        ampmStart - 1,
                                        ampmStart,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                    this.setSpan(
                                        smallerSpan,
                                        ampmStart,
                                        this.length,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }
                        }
                }
            }
            invisibleClock.tag = watcher
            invisibleClock.addTextChangedListener(watcher)
        }
    }
