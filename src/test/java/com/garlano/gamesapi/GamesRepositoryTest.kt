/*
 * Drives the games repository that the Application holds against a MockWebServer, whose dispatcher
 * Backend stands in for the auth and logging endpoints. The companion starts the server once for
 * the class and publishes its URL as "games.api.endpoint" before any Application is created. Each
 * test then reads the server's recorded requests one at a time through take, which checks each
 * path, so both the order of the calls and their bodies are asserted. Backend is a single object
 * for the whole class, so its counters keep running from test to test, and unauthorizedPlays lets
 * a test make the next log/play calls fail with 401.
 */
package com.garlano.gamesapi

import android.app.Activity
import com.garlano.gamesapi.api.auth.ApiAuthUtils
import com.garlano.gamesapi.model.GameBottomMenuType
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.model.GameTopTabType
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.installManifestProviders
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * The games jobs through the repository that the Application creates, against a local backend.
 */
@RunWith(RobolectricTestRunner::class)
class GamesRepositoryTest {

    /**
     * A getter rather than a stored value, so each access reaches the Application of the test that
     * is running.
     */
    private val repository get() = CountryRadiosApplication.instance.gamesRepository

    @Before
    fun awaitAppStart() {
        // Each test's Application registers the device and starts a session on creation.
        val register = take("/auth/registerdevice/")
        // The registration body must be read before the session request is taken, because take
        // consumes requests strictly in order.
        val body = JSONObject(register.body.readUtf8())
        assertEquals("com.tordato.countryradios", body.getString("app_id"))
        assertEquals("0", body.getString("app_platform"))
        val session = take("/auth/startsession/")
        // The session start is signed with the device token built from the SecretKey and
        // InstallationID that Backend returned to the registration.
        assertEquals(
            ApiAuthUtils.computeDeviceToken("key-1", "iid-1"),
            session.getHeader("X-AUTH-TOKEN")
        )
    }

    @Test
    fun logsPlayStartedAndEnded() = runBlocking {
        // The arguments are the played id, the type, the success flag and the favorite flag; the
        // body below shows PODCAST as play_type 1 and each true flag as 1.
        val item = repository.registerPlayStarted(42L, GamePlayableType.PODCAST, true, true)
        val play = JSONObject(take("/game/countryradios/log/play").body.readUtf8())
        assertEquals("42", play.getString("played_id"))
        assertEquals(1, play.getInt("play_type"))
        assertEquals(1, play.getInt("success"))
        assertEquals(1, play.getInt("is_favorite"))

        // The item returned by the start carries what the end log needs; the true passed here
        // arrives as ended_from_error.
        repository.registerPlayEnded(item!!, true)
        val ended = JSONObject(take("/game/countryradios/log/playended").body.readUtf8())
        // The id sent with the end is the one Backend generated for the play and not the played id
        // 42.
        assertEquals(Backend.lastPlayId, ended.getString("id"))
        assertTrue(ended.getBoolean("ended_from_error"))
    }

    @Test
    fun failedPlayGetsNoItemAndNoEnd() = runBlocking {
        val item = repository.registerPlayStarted(7L, GamePlayableType.RADIO, false, false)
        // A start that failed is still logged, with success 0, but it yields no item, so there is
        // nothing to end later.
        assertEquals(null, item)
        val play = JSONObject(take("/game/countryradios/log/play").body.readUtf8())
        assertEquals(0, play.getInt("success"))
    }

    @Test
    fun renewsSessionOnUnauthorizedAndRetries() = runBlocking {
        // The next log/play answers 401 once. After that, plays succeed again.
        Backend.unauthorizedPlays = 1
        repository.registerPlayStarted(1L, GamePlayableType.RADIO, true, false)
        val refused = take("/game/countryradios/log/play")
        // Between the refused call and its retry, the repository starts a new session, and Backend
        // hands out a new session id.
        take("/auth/startsession/")
        val retried = take("/game/countryradios/log/play")
        assertNotEquals(refused.getHeader("X-AUTH-TOKEN"), retried.getHeader("X-AUTH-TOKEN"))
        // The retry is signed with the session token for the newest session id, so its header
        // differs from the refused one.
        assertEquals(
            ApiAuthUtils.computeSessionToken("key-1", "iid-1", Backend.lastSessionId),
            retried.getHeader("X-AUTH-TOKEN")
        )
    }

    @Test
    fun sendsInteractionsAndForegroundTimeWithTheNextPlayOnly() = runBlocking {
        // The Application forwards the process lifecycle: an activity in front starts the count.
        installManifestProviders()
        // Sleeping for more than a second after the activity is set up lets foreground_time reach
        // at least 1.
        Robolectric.buildActivity(Activity::class.java).setup()
        Thread.sleep(1100)
        repository.registerBottomMenuClick(GameBottomMenuType.FAVORITES)
        repository.registerTopTabClick(GameTopTabType.RECENTS)
        repository.registerSearch("rock")
        repository.registerInterstitial()
        repository.registerPlayStarted(1L, GamePlayableType.RADIO, true, false)
        val first = JSONObject(take("/game/countryradios/log/play").body.readUtf8())
        assertEquals(1, first.getInt("bottom_favorites_clicks"))
        assertEquals(1, first.getInt("top_recents_clicks"))
        assertEquals("[rock]", first.getString("search_terms"))
        assertEquals(1, first.getInt("interstitials_played"))
        assertTrue(first.getLong("foreground_time") >= 1)

        // Interactions already sent with the first play are cleared, so the second play reports
        // zero counts and leaves out search_terms.
        repository.registerPlayStarted(2L, GamePlayableType.RADIO, true, false)
        // The unclosed first play is ended before the second starts.
        take("/game/countryradios/log/playended")
        val second = JSONObject(take("/game/countryradios/log/play").body.readUtf8())
        assertEquals(0, second.getInt("bottom_favorites_clicks"))
        assertEquals(0, second.getInt("interstitials_played"))
        assertFalse(second.has("search_terms"))
    }

    private fun take(path: String): RecordedRequest {
        // Waits up to 10 seconds for the next request. The error names the path the test expected,
        // and the assert makes any request arriving out of order fail.
        val request = server.takeRequest(10, TimeUnit.SECONDS) ?: error("no request for $path")
        assertEquals(path, request.path)
        return request
    }

    private object Backend : Dispatcher() {
        var unauthorizedPlays = 0
        var lastSessionId = ""
        var lastPlayId = ""
        /**
         * One counter serves both session ids and play ids, so every id is unique. For example,
         * sid-1 followed by a play gives play-2.
         */
        private var count = 0

        /**
         * MockWebServer calls dispatch on its own threads, so the synchronized block keeps the
         * increments of count and the decrements of unauthorizedPlays from interleaving.
         */
        @Synchronized
        override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
            "/auth/registerdevice/" -> json("""{"InstallationID":"iid-1","SecretKey":"key-1"}""")
            "/auth/startsession/" -> {
                lastSessionId = "sid-${++count}"
                json("""{"SessionID":"$lastSessionId"}""")
            }
            "/game/countryradios/log/play" -> if (unauthorizedPlays > 0) {
                unauthorizedPlays--
                MockResponse().setResponseCode(401)
            } else {
                lastPlayId = "play-${++count}"
                json("""{"success":true,"id":"$lastPlayId"}""")
            }
            "/game/countryradios/log/playended" -> json("""{"success":true}""")
            else -> MockResponse().setResponseCode(404)
        }

        /**
         * Only the body is set, so the response keeps the default 200 status.
         */
        private fun json(body: String) = MockResponse().setBody(body)
    }

    companion object {
        /**
         * Set in startBackend, before any test or Application can read it.
         */
        private lateinit var server: MockWebServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            server = MockWebServer()
            server.dispatcher = Backend
            server.start()
            // The trailing slash from url("/") means endpoint paths are appended to the root of
            // the server.
            System.setProperty("games.api.endpoint", server.url("/").toString())
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            // Cleared before shutdown, so the address of a stopped server does not remain visible
            // to later test classes in the same JVM.
            System.clearProperty("games.api.endpoint")
            server.shutdown()
        }
    }
}
