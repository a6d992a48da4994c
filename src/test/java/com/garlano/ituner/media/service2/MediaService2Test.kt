/*
 * Plays stations and episodes through MediaService2 as the screens do. A MyMediaBrowserConnection
 * is bound under Robolectric, with the host shadows for the session, controller and transport
 * controls. A MockWebServer serves a generated silent WAV at /a.wav and a 404 for anything else,
 * so one station plays and the other fails. connect installs the decoder, fixes the media info of
 * the shadowed player, reloads the catalogue, sets reachability.host, serves binds and waits for a
 * controller. Each test then issues transport commands and waits with awaitMain for playback
 * states, before checking metadata, recents, broadcasts, play times and error messages.
 */
package com.garlano.ituner.media.service2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.awaitMain
import com.tordato.countryradios.HostMediaController
import com.tordato.countryradios.HostMediaSession
import com.tordato.countryradios.HostTransportControls
import com.tordato.countryradios.installRawDecoder
import com.tordato.countryradios.serveBinds
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Playing through the media service as the screens do, with MyMediaBrowserConnection; the stations'
 * streams come from a local server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostMediaSession::class, HostMediaController::class, HostTransportControls::class])
class MediaService2Test {

    // Station 1 plays a minute of silence; any other stream is not found.
    private val server = MockWebServer().apply {
        // 128000 bytes per second against a play rate of 16000 bytes per second gives the eight
        // times mentioned below.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                // At eight times its playing speed: ahead of the player, whose clock awaitMain runs up to five
                // times faster than real time, and still short of its end within a test.
                if (request.path == "/a.wav") MockResponse().setBody(wav(seconds = 60)).throttleBody(128000, 1, TimeUnit.SECONDS)
                else MockResponse().setResponseCode(404)
        }
        start()
    }
    private val app get() = CountryRadiosApplication.instance
    /**
     * The stream of this station is the WAV from the server.
     */
    private val radio = Radio(1, "Radio A", "", server.url("/a.wav").toString(), "98.5 FM", 1, null, null)
    /**
     * /b.mp3 gets a 404 from the dispatcher, so this station always fails.
     */
    private val gone = Radio(2, "Radio B", "", server.url("/b.mp3").toString(), "", 1, null, null)
    private lateinit var connection: MyMediaBrowserConnection

    @Before
    fun connect() {
        // Installed before the service is bound.
        installRawDecoder()
        // The "station not available" notice of a station that failed in an earlier test may still play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // There are no podcasts here; the episode test loads its own catalogue.
        app.daoSession.replaceCatalogue(listOf(radio, gone), emptyList())
        System.setProperty("reachability.host", "localhost")
        // Lets the bind made by the connection reach a real MediaService2.
        serveBinds(MediaService2::class.java)
        connection = MyMediaBrowserConnection(app, MediaService2::class.java)
        connection.connect()
        // Waits until the connection has created its controller, which the tests use with the
        // non-null assertion.
        awaitMain { connection.mediaController != null }
    }

    @After
    fun stop() {
        System.clearProperty("reachability.host")
        server.shutdown()
    }

    @Test
    fun playsAStationPausesAndCountsThePlayTime() {
        // Listeners record the latest metadata and every playback state in the order it arrives.
        var metadata: MediaMetadataCompat? = null
        val states = mutableListOf<Int>()
        connection.addMediaControllerListener(object : MyMediaBrowserConnection.DataListener {
            override fun onMetadataChanged(changed: MediaMetadataCompat) { metadata = changed }
            override fun onPlaybackStateChanged(state: PlaybackStateCompat) { states += state.state }
        })
        var started = 0
        // Counts PLAYABLE_START_SUCCESS broadcasts.
        EventsHelper.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { started++ }
        }, "com.garlano.mytuner.events.PLAYABLE_START_SUCCESS")

        val controls = connection.mediaController!!.transportControls
        controls.playFromMediaId(MediaServiceMediaId.RadioId(1).toMediaSessionId(), null)
        awaitMain { state() == PlaybackStateCompat.STATE_PLAYING }
        // A start shows no pause: the mini player's button would play instead of pausing.
        assertFalse(PlaybackStateCompat.STATE_PAUSED in states.takeWhile { it != PlaybackStateCompat.STATE_PLAYING })
        // The player really fetched the stream of the station from the server.
        assertEquals("/a.wav", server.takeRequest().path)
        assertEquals(MediaServiceMediaId.RadioId(1), MediaMetadataUtils.fromMetadataToId(metadata))
        assertEquals("Radio A", metadata!!.description.title)
        // The station that was started is recorded as a recent.
        assertEquals(listOf(radio), app.createUserContent().getRecents().map { it.selectable })
        awaitMain { started == 1 }

        // More than a second of playing, so the play time tracked on pause is at least 1.
        Thread.sleep(1100)
        controls.pause()
        awaitMain { state() == PlaybackStateCompat.STATE_PAUSED }
        val played = app.appUsageTrackerModule.totalPlayTime
        assertTrue(played >= 1)
        // Only one session has played, so its session time equals the total.
        assertEquals(played, app.appUsageTrackerModule.sessionPlayTime)

        controls.stop()
        awaitMain { state() == PlaybackStateCompat.STATE_STOPPED }
        // Stopping after a pause adds no further play time.
        assertEquals(played, app.appUsageTrackerModule.totalPlayTime)
    }

    @Test
    fun playsAnEpisodeAndKeepsItsPodcastAmongTheRecents() {
        val podcast = Podcast(7, "Pod", "Ann", "", "", "BR")
        val episode = PodcastEpisode(70, 7, "One", "", server.url("/a.wav").toString(), "First")
        // The episode streams the same WAV as the station.
        app.daoSession.replaceCatalogue(listOf(radio), listOf(podcast), episodes = listOf(episode))
        var metadata: MediaMetadataCompat? = null
        connection.addMediaControllerListener(object : MyMediaBrowserConnection.DataListener {
            override fun onMetadataChanged(changed: MediaMetadataCompat) { metadata = changed }
            override fun onPlaybackStateChanged(state: PlaybackStateCompat) {}
        })

        connection.mediaController!!.transportControls.playFromMediaId(episode.mediaID, null)
        awaitMain { state() == PlaybackStateCompat.STATE_PLAYING }
        assertEquals(MediaServiceMediaId.EpisodeId(70), MediaMetadataUtils.fromMetadataToId(metadata))
        assertEquals("One", metadata!!.description.title)
        // The recents show the podcast of the episode, not the episode itself.
        assertEquals(listOf(podcast), app.createUserContent().getRecents().map { it.selectable })
    }

    @Test
    fun aStationThatFailsIsUnavailableWhileTheNetworkIsReachable() {
        val sounds = mutableListOf<DataSource>()
        // Records every data source the shadowed player prepares, still with a 500 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider { sounds += it; ShadowMediaPlayer.MediaInfo(500, 0) }
        val controls = connection.mediaController!!.transportControls

        controls.playFromMediaId(gone.mediaID, null)
        awaitMain { state() == PlaybackStateCompat.STATE_ERROR }
        assertEquals("This station is not available now", connection.mediaController!!.playbackState.errorMessage)
        // After the failure, exactly one source has been prepared.
        assertEquals(1, sounds.size)

        // With no active network, the same failure is reported as having no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        controls.playFromMediaId(gone.mediaID, null)
        // The state is already ERROR from the first attempt, so the wait also needs the new
        // message.
        awaitMain { state() == PlaybackStateCompat.STATE_ERROR && connection.mediaController!!.playbackState.errorMessage == "No internet connection" }
        // Failing while offline prepares no further source.
        assertEquals(1, sounds.size)
    }

    /**
     * Null while there is no controller or no state yet, so awaitMain can poll it at any time.
     */
    private fun state() = connection.mediaController?.playbackState?.state

    /**
     * A WAV file of silence: 8 kHz, mono, 16 bits.
     */
    private fun wav(seconds: Int): Buffer {
        // 8000 samples per second at 2 bytes each is 16000 bytes per second; 60 seconds gives
        // 960000 bytes.
        val data = 16000 * seconds
        // The RIFF size excludes the first 8 bytes: 36 more header bytes plus the data. The fmt
        // chunk is 16 bytes and gives PCM (1), mono, 8000 Hz, 16000 bytes per second, a block of 2
        // and 16 bits. The zero bytes are the silence.
        return Buffer().writeUtf8("RIFF").writeIntLe(36 + data).writeUtf8("WAVEfmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16)
            .writeUtf8("data").writeIntLe(data).write(ByteArray(data))
    }
}
