/*
 * A MockWebServer streams a minute of silent WAV, MediaService2 is bound through a
 * MyMediaBrowserConnection, and PreferencesFragment is added to a plain AppCompatActivity after an
 * alarm time is stored. Taps on the fragment's switches and buttons are checked against
 * Robolectric's AlarmManager shadow. Firing a scheduled alarm is checked through the playback
 * state and metadata that the connection's controller reports. Setup connects before the fragment
 * is added, and teardown stops playback and ends the service before the server shuts down.
 */
package com.tordato.countryradios.screens.preferences

import android.app.AlarmManager
import android.support.v4.media.session.PlaybackStateCompat
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.media.MediaBrowserServiceCompat
import androidx.preference.PreferenceManager
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.HostMediaController
import com.tordato.countryradios.HostMediaSession
import com.tordato.countryradios.HostTransportControls
import com.tordato.countryradios.R
import com.tordato.countryradios.awaitMain
import com.tordato.countryradios.installManifestProviders
import com.tordato.countryradios.screens.permissions.RequestAlarmPermissionsDialog
import com.tordato.countryradios.installRawDecoder
import com.tordato.countryradios.serveBinds
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * The preferences tab, hosted in a plain activity: the alarm that plays the last station and the sleep
 * timer that stops it, through the media service as the app plays (a local server gives the stream).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostMediaSession::class, HostMediaController::class, HostTransportControls::class])
class PreferencesFragmentTest {

    /**
     * Started while the test is constructed, since properties initialise in order and radio below
     * takes its URL from this server.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Every path gets the same silent body.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(silence())
        }
        start()
    }
    private val app get() = CountryRadiosApplication.instance
    private val radio = Radio(1, "Radio A", "", server.url("/a.wav").toString(), "98.5 FM", 1, null, null)
    /**
     * A getter, so each use reads the shadow of the current AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Built but not set up here; openPreferences sets it up after the alarm time is stored.
     */
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java)
    private val activity get() = host.get()
    private lateinit var fragment: PreferencesFragment
    private lateinit var connection: MyMediaBrowserConnection
    private lateinit var service: MediaBrowserServiceCompat

    @Before
    fun openPreferences() {
        installManifestProviders()
        installRawDecoder()
        app.daoSession.replaceCatalogue(listOf(radio), emptyList())
        // The bound service is kept so that stop can end it with onDestroy.
        service = serveBinds(MediaService2::class.java)
        connection = MyMediaBrowserConnection(app, MediaService2::class.java)
        connection.connect()
        awaitMain { connection.mediaController != null }

        // Written before the fragment exists, so the fragment reads 7:30 when it is created and
        // shows it as 7:30 AM.
        PreferenceManager.getDefaultSharedPreferences(app).edit { putString(app.getString(R.string.pref_key_alarm_time), "7:30") }
        host.setup()
        fragment = PreferencesFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The preference rows bind after the commit, so the test waits for the sleep timer's
        // button.
        awaitMain { activity.findViewById<View>(R.id.play_pause_button) != null }
    }

    /**
     * The process outlives the test: the activity closes, and the service stops and ends, so that
     * nothing runs into the next tests.
     */
    @After
    fun stop() {
        host.pause().stop().destroy()
        // The process leaves the foreground a moment after its last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Playback is stopped and its STOPPED state awaited before disconnecting and destroying
        // the service; the server shuts down last, once nothing plays from it.
        connection.mediaController!!.transportControls.stop()
        awaitMain { state() == PlaybackStateCompat.STATE_STOPPED }
        connection.disconnect()
        service.onDestroy()
        server.shutdown()
    }

    @Test
    fun showsTheAlarmAndTheSleepTimer() {
        // Two rows: the alarm and the sleep timer.
        assertEquals(2, fragment.listView.adapter!!.itemCount)
        assertEquals("7:30 AM", activity.findViewById<TextView>(R.id.alarm_time).text.toString())
        // The sleep timer's default length, the same 15 minutes that a started timer schedules
        // below.
        assertEquals("15 min", activity.findViewById<TextView>(R.id.sleep_timer_duration).text.toString())
    }

    @Test
    fun anAlarmIsSetForTheNextChosenWeekdayAndPlaysTheLastStation() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The recent station is the one the fired alarm plays.
        app.createUserContent().addRecent(radio)
        activity.findViewById<View>(R.id.alarm_on_off).performClick()
        activity.findViewById<View>(R.id.monday).performClick()

        val now = LocalDateTime.now()
        // Next Monday at 7:30, or today if today is Monday; a time that has already passed moves a
        // week on, so 8:00 on a Monday gives 7:30 on the following Monday.
        val next = now.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).with(LocalTime.of(7, 30))
            .let { if (it.isAfter(now)) it else it.plusWeeks(1) }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtMs)

        // Firing sends the alarm's pending intent, which starts Radio A from the silent stream.
        alarms.fireAlarm(alarm)
        awaitMain { state() == PlaybackStateCompat.STATE_PLAYING }
        assertEquals("Radio A", connection.mediaController!!.metadata.description.title)
        // Set again for the next Monday.
        assertEquals(alarm.triggerAtMs, alarms.peekNextScheduledAlarm()!!.triggerAtMs)

        // Switching the alarm off cancels the scheduled alarm.
        activity.findViewById<View>(R.id.alarm_on_off).performClick()
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun withoutTheExactAlarmPermissionTheDialogAsksForItAndThenTheAlarmIsSet() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        activity.findViewById<View>(R.id.alarm_on_off).performClick()
        awaitMain { fragment.childFragmentManager.fragments.any { it is RequestAlarmPermissionsDialog } }
        // Choosing Monday while the permission is missing schedules nothing.
        activity.findViewById<View>(R.id.monday).performClick()
        assertNull(alarms.peekNextScheduledAlarm())
        // One dialog, though the first switch changed two keys.
        assertEquals(1, fragment.childFragmentManager.fragments.count { it is RequestAlarmPermissionsDialog })

        // Granted in the system's settings: the dialog's button ends it with its success event, which sets the alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val dialog = fragment.childFragmentManager.fragments.first { it is RequestAlarmPermissionsDialog }
        // The dialog's button ends it, and with the permission now granted the alarm is scheduled.
        dialog.requireView().findViewById<View>(R.id.alarm_cta).performClick()
        awaitMain { alarms.peekNextScheduledAlarm() != null }
    }

    @Test
    fun aStartedSleepTimerStopsThePlayingStationAtItsEnd() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Plays Radio A by its media id so that the timer has something to stop.
        connection.mediaController!!.transportControls.playFromMediaId(radio.mediaID, null)
        awaitMain { state() == PlaybackStateCompat.STATE_PLAYING }

        // Taken before the tap, so the trigger lies between 15 minutes and 15 minutes plus 5 s
        // after it.
        val before = System.currentTimeMillis()
        activity.findViewById<ImageButton>(R.id.play_pause_button).performClick()
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertTrue(alarm.triggerAtMs - before in 15 * 60_000L..15 * 60_000L + 5_000)
        assertTrue(activity.findViewById<TextView>(R.id.stopping_at).text.startsWith("Stopping at "))
        // Starting the timer leaves playback as it is.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())

        alarms.fireAlarm(alarm)
        awaitMain { state() == PlaybackStateCompat.STATE_STOPPED }
        awaitMain { activity.findViewById<View>(R.id.stopping_at).visibility == View.INVISIBLE }
        // A stop by the timer keeps the connection to the service.
        assertNotNull(connection.mediaController)
    }

    /**
     * Null until the connection has a controller and a playback state.
     */
    private fun state() = connection.mediaController?.playbackState?.state

    /**
     * A minute of WAV silence: 8 kHz, mono, 16 bits.
     */
    private fun silence(): Buffer {
        // 16000 bytes a second (8000 samples of 2 bytes each) for 60 s gives 960000 bytes.
        val data = 16000 * 60
        // The RIFF size counts what follows it: 4 bytes of "WAVE", the 24-byte fmt chunk and the
        // 8-byte data header make 36, plus the samples. The fmt chunk holds PCM, 1 channel, 8000
        // Hz, 16000 bytes a second, 2-byte frames and 16 bits.
        return Buffer().writeUtf8("RIFF").writeIntLe(36 + data).writeUtf8("WAVEfmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16)
            .writeUtf8("data").writeIntLe(data).write(ByteArray(data))
    }
}
