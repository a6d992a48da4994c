/*
 * Each test starts the app through MainScreenHost with a launcher, link or push intent over a
 * three-station catalogue. It then checks the tab chosen and, where a station plays, which stream
 * path the host recorded. A second MyMediaBrowserConnection to MediaService2 reads the playback
 * state that the mini player's button changes. The consent test relaunches under varying remote
 * config and reads the ads consent timestamp between launches.
 */
package com.tordato.countryradios.screens.main

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.HostMediaController
import com.tordato.countryradios.HostMediaSession
import com.tordato.countryradios.HostTransportControls
import com.tordato.countryradios.MainScreenHost
import com.tordato.countryradios.R
import com.tordato.countryradios.awaitMain
import androidx.preference.PreferenceManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.TimeUnit
import com.google.android.material.R as MaterialR

/**
 * The app as a user starts it: the launcher, then the main screen with the links and pushes that
 * open it. The stations' streams come from a local server that never answers, so a station that
 * starts stays loading and the server shows which one it asked for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostMediaSession::class, HostMediaController::class, HostTransportControls::class])
class MainScreenTest {

    private val app get() = CountryRadiosApplication.instance
    private val host = MainScreenHost()
    /**
     * Ids 1 to 3, named R1 to R3, each stream from their own path on the host, so "/2" identifies
     * R2.
     */
    private val radios = (1L..3).map { Radio(it, "R$it", "", host.url("/$it"), "FM", 1, null, null) }

    @Before
    fun setUp() {
        host.setUp()
        app.daoSession.replaceCatalogue(radios, emptyList())
    }

    @After
    fun tearDown() = host.tearDown()

    /**
     * Waits for the first request and returns its path; any later requests are ignored.
     */
    private fun requestedStream(): String {
        awaitMain { host.streams.isNotEmpty() }
        return host.streams.first()
    }

    @Test
    fun theLauncherOpensTheHomeTabWithItsListsATappedRowPlaysInTheMiniPlayerAndTheSettingsTabOpens() {
        // Favorited before launch so that the home tab has exactly one row, R1.
        app.createUserContent().toggleFavorite(radios[0])
        val activity = host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

        assertEquals(R.id.tab_home, activity.binding.crBottombar.selectedItemId)
        val favorites = activity.findViewById<View>(R.id.favorites_list).findViewById<RecyclerView>(R.id.resultsShortList)
        awaitMain { favorites.childCount == 1 }
        val row = favorites.children.first()
        assertEquals("R1", row.findViewById<TextView>(R.id.tv_title).text)

        // A tap does nothing until the screen's media connection is up.
        awaitMain { row.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); host.streams.isNotEmpty() }
        assertEquals("/1", requestedStream())
        // The row of the station that plays is highlighted, and the mini player shows it.
        awaitMain { favorites.children.first().isSelected }
        val miniPlayer = activity.binding.crMiniplayerContainer
        awaitMain { miniPlayer.tvTitle.text == "R1" }

        // Its button pauses the station that loads.
        val player = MyMediaBrowserConnection(app, MediaService2::class.java).apply { connect() }
        awaitMain { player.mediaController != null }
        miniPlayer.ibIconPlay.performClick()
        awaitMain { player.mediaController!!.playbackState?.state == PlaybackStateCompat.STATE_PAUSED }
        // Disconnected so that the connection does not outlast the test.
        player.disconnect()

        // The settings tab shows the alarm and the sleep timer.
        activity.binding.crBottombar.selectedItemId = R.id.tab_preferences
        awaitMain { activity.findViewById<View>(R.id.alarm_time) != null && activity.findViewById<View>(R.id.sleep_timer_duration) != null }
    }

    @Test
    fun aRadioLinkPlaysThatStationAndOffersToAddItToTheFavorites() {
        // The path radio/2 picks station id 2, and add_favorite=1 asks for the offer to add it to
        // the favorites.
        val activity = host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("countryradios://radio/2?add_favorite=1")))

        assertEquals("/2", requestedStream())
        awaitMain { activity.findViewById<Button>(MaterialR.id.snackbar_action) != null }
        assertEquals("Add R2 to your favorites?", activity.findViewById<TextView>(MaterialR.id.snackbar_text).text)
        activity.findViewById<Button>(MaterialR.id.snackbar_action).performClick()
        // After the action, R2 is the only favorite, the one station named in the link.
        assertEquals(listOf(radios[1]), app.createUserContent().getFavorites().map { it.selectable })
    }

    @Test
    fun theConsentPopupWaitsForTheFirstLaunchMinutesAndThenForItsPeriod() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val consent = app.adsConsent
        // The consent platform falls back to the default locale's country when the telephony
        // country codes are empty, and DE is in its consent region; the finally block restores US
        // for the tests that follow.
        Locale.setDefault(Locale.GERMANY)
        try {
            // The user answered the consent form before.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", "stand-in:accepted").commit()
            // Each call relaunches with a first-launch threshold of the given minutes and a
            // 60-minute period, clears earlier dialogs, and idles 4 s so the splash and any popup
            // can appear.
            fun popupAfterLaunch(firstLaunchMinutes: Int): Boolean {
                host.remoteConfig = """{"CONSENT_CONFIGURATION": "{\"time_since_first_launch_minutes\": $firstLaunchMinutes, """ +
                    """\"time_since_last_popup_minutes\": 60, \"show_every_time\": true}", """ +
                    // A flag that is no boolean reads as false.
                    """"SPLASH_1_HOUR": "soon"}"""
                ShadowDialog.reset()
                host.launch(launcher)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
                return ShadowDialog.getLatestDialog()?.isShowing == true
            }

            // With a 60-minute threshold on a fresh first launch, no popup shows and no period
            // timestamp is stored, so it reads -1.
            assertFalse(popupAfterLaunch(firstLaunchMinutes = 60))
            assertEquals(-1L, consent.getExtraShowTimestamp())

            // With consent given, the first qualifying launch only starts the period.
            assertFalse(popupAfterLaunch(firstLaunchMinutes = 0))
            val started = consent.getExtraShowTimestamp()
            assertTrue(started > 0)

            // The period start is moved 30 minutes back, which is still inside the 60-minute
            // period, so there is no popup.
            consent.updateExtraShowPreference(started - TimeUnit.MINUTES.toMillis(30))
            assertFalse(popupAfterLaunch(firstLaunchMinutes = 0))

            // Moving it 61 minutes back passes the 60-minute period, so the popup shows and the
            // timestamp is set again, no earlier than the first one.
            consent.updateExtraShowPreference(started - TimeUnit.MINUTES.toMillis(61))
            assertTrue(popupAfterLaunch(firstLaunchMinutes = 0))
            assertTrue(consent.getExtraShowTimestamp() >= started)
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun aPushsExtrasSelectTheirTab() {
        // A plain intent with a tab extra of "podcasts", as a push delivers it.
        val activity = host.launch(Intent().putExtra("tab", "podcasts"))

        assertEquals(R.id.tab_podcasts, activity.binding.crBottombar.selectedItemId)
    }
}
