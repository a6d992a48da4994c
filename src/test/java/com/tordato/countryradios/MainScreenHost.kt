package com.tordato.countryradios

import android.content.Intent
import androidx.media.MediaBrowserServiceCompat
import com.garlano.ituner.media.service2.MediaService2
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.screens.main.MainActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.robolectric.android.controller.ActivityController
import java.util.Collections

/**
 * What a main screen test stands on: a local server with Remote Config's values and the stations' streams,
 * which it never answers, so a station that starts stays loading and the server shows which one it asked
 * for; the media service bound; the screen opened from SplashActivity.
 */
class MainScreenHost {

    /**
     * The dispatcher reads this on the server's thread at each request, so it must be set before
     * the fetch it should answer.
     */
    var remoteConfig = "{}"
    /**
     * Synchronized because the dispatcher appends from the server's thread while tests read from
     * theirs.
     */
    val streams: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/remoteconfig.json") MockResponse().setBody(remoteConfig)
                else MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE).also { streams += request.path!! }
        }
    }
    private var main: ActivityController<MainActivity>? = null
    private lateinit var service: MediaBrowserServiceCompat

    fun url(path: String) = server.url(path).toString()

    fun setUp() {
        installManifestProviders()
        service = serveBinds(MediaService2::class.java)
        // From here until tearDown, Remote Config fetches from this server.
        System.setProperty(FirebaseRemoteConfig.ENDPOINT_PROPERTY, server.url("/").toString())
    }

    /**
     * Nothing is left playing or in front for the tests that follow, and no Remote Config value.
     */
    fun tearDown() {
        // This needs the service alive, so it runs before onDestroy below.
        stopPlayback()
        close()
        service.onDestroy()
        remoteConfig = "{}"
        // Fetching "{}" replaces the activated values, so later tests find none.
        val task = FirebaseRemoteConfig.getInstance().fetchAndActivate()
        // Waits for the fetch before the endpoint is cleared and the server shut down, since the
        // fetch still needs both.
        awaitMain { task.isComplete }
        System.clearProperty(FirebaseRemoteConfig.ENDPOINT_PROPERTY)
        server.shutdown()
    }

    /**
     * Starts SplashActivity with the intent, as the launcher or a link does, and the main screen it opens.
     */
    fun launch(intent: Intent): MainActivity {
        // Any earlier screen is ended first, so at most one main screen is open.
        close()
        main = openFromSplash(intent)
        return main!!.get()
    }

    private fun close() {
        closeScreen(main)
        main = null
    }
}
