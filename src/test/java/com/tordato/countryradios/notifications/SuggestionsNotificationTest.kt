/*
 * Covers three features under Robolectric. The suggestions notification is traced from the Remote
 * Config value that schedules its alarm, through the slots of the posted notification, to the link
 * its tap opens. Tooltips show once per preference name and close on a tap, and the remote survey
 * dialog loads its URL in a web view and closes on its button. Each Remote Config fetch uses a
 * one-off local server, and the alarm test resets the values in a finally block so later tests see
 * none.
 */
package com.tordato.countryradios.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.awaitMain
import com.tordato.countryradios.installManifestProviders
import com.tordato.countryradios.notifications.recentcontent.RecentContentAlarmScheduler
import com.tordato.countryradios.screens.splash.SplashActivity
import com.tordato.countryradios.screens.survey.RemoteSurveyDialog
import com.tordato.countryradios.screens.common.tooltips.TooltipUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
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

    /**
     * Collects the text of every TextView under the view, Buttons included, whether it is shown or
     * not.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Activates these Remote Config values, as SplashActivity's fetch does, from a local server.
     */
    private fun activateRemoteConfig(values: Map<String, String>) = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody(JSONObject(values).toString()))
        // The endpoint is set for this fetch only and cleared once the task completes; use then
        // shuts the server down.
        System.setProperty(FirebaseRemoteConfig.ENDPOINT_PROPERTY, server.url("/").toString())
        val task = FirebaseRemoteConfig.getInstance().fetchAndActivate()
        awaitMain { task.isComplete }
        System.clearProperty(FirebaseRemoteConfig.ENDPOINT_PROPERTY)
    }

    @Test
    fun theAlarmPostsFavoritesAndRecentsThatOpenTheSplashWithTheRadiosLink() {
        installManifestProviders()
        val app = CountryRadiosApplication.instance
        // These are radios R1 to R5, with ids 1 to 5.
        val radios = (1L..5).map { Radio(it, "R$it", "", "http://stream/$it", "FM", null, null, null) }
        app.daoSession.replaceCatalogue(radios, emptyList())
        val user = app.createUserContent()
        user.toggleFavorite(radios[4])
        // R3 is added first and R2 second; the slots below expect R2 before R3, so the latest
        // recent comes first.
        listOf(radios[2], radios[1]).forEach(user::addRecent)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        // Built in, the delay is -1: no alarm.
        RecentContentAlarmScheduler.scheduleSuggestedNotification(app)
        assertEquals(0, alarms.scheduledAlarms.size)

        activateRemoteConfig(mapOf("NOTIF_WIDGET_ITEMS" to
            """{"schedule_delay": 3600, "pos_1": "favorite", "pos_2": "recent", "pos_3": "recent", "pos_4": "top"}"""))
        // finally fetches empty values even when an assertion fails, so the schedule value never
        // reaches later tests.
        try {
            RecentContentAlarmScheduler.scheduleSuggestedNotification(app)
            // single fails if scheduling set no alarm or more than one.
            val alarm = alarms.scheduledAlarms.single()
            // A schedule_delay of 3600 puts the trigger 3,600,000 ms ahead; the check allows a
            // minute for the time between scheduling and this line.
            assertEquals(3600_000.0, (alarm.triggerAtMs - System.currentTimeMillis()).toDouble(), 60_000.0)

            alarms.fireAlarm(alarm)
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // The work the alarm starts may post later, so the test runs the main looper until
            // exactly one notification exists.
            awaitMain { notifications.size() == 1 }
            // Inflates the expanded layout into a throwaway parent so its views can be read and
            // clicked.
            val expanded = notifications.getNotification(1110).bigContentView.apply(app, FrameLayout(app))
            val titles = listOf(R.id.tv_play_1, R.id.tv_play_2, R.id.tv_play_3, R.id.tv_play_4)
            // Slot by slot, this is the favorite R5, the recents R2 then R3, and R1 in the top
            // slot.
            assertEquals(listOf("R5", "R2", "R3", "R1"), titles.map { expanded.findViewById<TextView>(it).text.toString() })
            // The image loads post it again, silently.
            assertTrue(notifications.getNotification(1110).flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)

            expanded.findViewById<View>(R.id.action_play_2).performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(SplashActivity::class.java.name, opened.component?.className)
            // The second slot shows R2, whose id 2 ends the link that the tap opens.
            assertEquals("countryradios://radio/2", opened.dataString)
        } finally {
            activateRemoteConfig(emptyMap())
        }
    }

    @Test
    fun aTooltipShowsOncePerPreferenceName() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val target = Button(activity).also(activity::setContentView)
        // Lets the button lay out before the tooltip anchors to it.
        shadowOf(Looper.getMainLooper()).idle()
        var targetClicked = false
        // The balloon's shake repeats for as long as it shows: no frames run, so the looper can idle.
        ShadowChoreographer.setPaused(true)

        // This name has not been shown yet; after showTooltip it reads false, while another name
        // still reads true.
        assertTrue(TooltipUtils.shouldShowTooltip(activity, "tooltip_podcasts"))
        TooltipUtils.showTooltip(activity, "Podcasts are here", R.drawable.icon_podcasts_white, target, "tooltip_podcasts") {
            targetClicked = true
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The balloon shows as a PopupWindow, which the application's shadow records as its
        // latest.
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
        // The URL is never fetched, because the shadow WebView only records what it was asked to
        // load.
        val dialog = RemoteSurveyDialog.newInstance("http://localhost/survey")
        dialog.show(activity.supportFragmentManager, "REMOTE_SURVEY")
        shadowOf(Looper.getMainLooper()).idle()
        val root = dialog.requireView()
        assertEquals("http://localhost/survey", shadowOf(root.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        root.findViewById<View>(R.id.closeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing removes the fragment, so its tag no longer resolves.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("REMOTE_SURVEY") == null)
    }
}
