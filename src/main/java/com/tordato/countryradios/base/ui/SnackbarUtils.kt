/*
 * Builds and shows Material snackbars with the highlight background colour and white text, with
 * either one action button or two side by side. Every snackbar is built through make. The
 * two-button path builds two snackbars but shows only the first. It takes the second one's action
 * button and moves it into the first, so the dismiss callback of the first snackbar covers both
 * buttons.
 */
package com.tordato.countryradios.base.ui

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tordato.countryradios.R
import com.google.android.material.R as MaterialR
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout

abstract class SnackbarUtils {

    companion object {

        fun showAction(
            view: View,
            message: CharSequence,
            duration: Int,
            actionText: CharSequence,
            action: () -> Unit,
            onDismissed: (() -> Unit)? = null,
        ): Snackbar {
            return make(view, message, duration, actionText, action, onDismissed)
                .also { it.show() }
        }

        fun showTwoActions(
            view: View,
            message: CharSequence,
            duration: Int,
            actionText: CharSequence,
            actionText2: CharSequence,
            firstAction: () -> Unit,
            secondAction: () -> Unit,
            onDismissed: (() -> Unit)? = null,
        ) {
            val snackbarOne = make(view, message, duration, actionText, firstAction, onDismissed)
            val buttonOne = snackbarOne.view.findViewById<Button>(MaterialR.id.snackbar_action)
            // snackbarTwo exists only to supply a second styled action button. It is never shown,
            // and its own action is never reached because its button's listener is replaced below.
            val snackbarTwo = make(view, message, duration, actionText2, firstAction, null)
            val buttonTwo = snackbarTwo.view.findViewById<Button>(MaterialR.id.snackbar_action)

            // Move the second snackbar's action button next to the first one
            (buttonTwo.parent as SnackbarContentLayout).removeView(buttonTwo)
            (buttonOne.parent as SnackbarContentLayout).addView(buttonTwo)

            // Replacing the listener drops the one setAction installed, which would have dismissed
            // snackbarTwo. So this dismisses snackbarOne itself, and that dismissal also runs
            // onDismissed.
            buttonTwo.setOnClickListener {
                snackbarOne.dismiss()
                secondAction.invoke()
            }

            // Gives the message one more line than it had, for example 2 becomes 3, since the
            // moved button now shares the content layout with it.
            with(snackbarOne.view.findViewById<TextView>(MaterialR.id.snackbar_text)) {
                maxLines += 1
            }

            snackbarOne.show()
        }

        fun make(
            view: View,
            message: CharSequence,
            duration: Int,
            actionText: CharSequence,
            action: () -> Unit,
            onDismissed: (() -> Unit)? = null,
        ): Snackbar {
            val backgroundColor = ContextCompat.getColor(view.context, R.color.v_best_color_highlight)

            val textColor = Color.WHITE

            val snackbar = Snackbar.make(view, message, duration)
            snackbar.view.setBackgroundColor(backgroundColor)
            snackbar.view.findViewById<TextView>(MaterialR.id.snackbar_text).setTextColor(textColor)
            // Fires however the snackbar goes away (timeout, swipe, action or a dismiss call) and
            // passes none of that on to onDismissed.
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    onDismissed?.invoke()
                }
            })
            // Material's action click also dismisses the snackbar, which reaches the callback
            // above.
            snackbar.setAction(actionText) { action.invoke() }
            snackbar.setActionTextColor(textColor)
            return snackbar
        }
    }
}
