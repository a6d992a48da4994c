package com.tordato.countryradios.notifications

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.survey.RemoteSurveyDialog
import com.tordato.countryradios.screens.common.tooltips.TooltipUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The suggestions notification, from the alarm to the tap, the tooltips shown once each, and the survey dialog.
 */
@RunWith(RobolectricTestRunner::class)
class SuggestionsNotificationTest {

    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aTooltipShowsOncePerPreferenceName() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val target = Button(activity).also(activity::setContentView)
        shadowOf(Looper.getMainLooper()).idle()
        var targetClicked = false
        // The balloon's shake repeats for as long as it shows: no frames run, so the looper can idle.
        ShadowChoreographer.setPaused(true)

        assertTrue(TooltipUtils.shouldShowTooltip(activity, "tooltip_podcasts"))
        TooltipUtils.showTooltip(activity, "Podcasts are here", R.drawable.icon_podcasts_white, target, "tooltip_podcasts") {
            targetClicked = true
        }
        shadowOf(Looper.getMainLooper()).idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        assertTrue("Podcasts are here" in texts(popup.contentView).map(CharSequence::toString))
        assertFalse(TooltipUtils.shouldShowTooltip(activity, "tooltip_podcasts"))
        assertTrue(TooltipUtils.shouldShowTooltip(activity, "tooltip_preferences"))

        // A tap on the balloon counts as a tap on its target and closes it.
        popup.contentView.findViewById<View>(com.skydoves.balloon.R.id.balloon_wrapper).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(targetClicked)
        assertFalse(popup.isShowing)
    }

    @Test
    fun theSurveyDialogLoadsItsPageAndCloses() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = RemoteSurveyDialog.newInstance("http://localhost/survey")
        dialog.show(activity.supportFragmentManager, "REMOTE_SURVEY")
        shadowOf(Looper.getMainLooper()).idle()
        val root = dialog.requireView()
        assertEquals("http://localhost/survey", shadowOf(root.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        root.findViewById<View>(R.id.closeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("REMOTE_SURVEY") == null)
    }
}
