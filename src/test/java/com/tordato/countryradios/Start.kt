package com.tordato.countryradios

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garlano.ituner.data.APISyncService
import com.garlano.ituner.media.service2.MediaService2
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.countryradios.screens.splash.SplashActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app in its host, as the README says: Robolectric creates the Application from the
 * manifest, and the launcher opens the main screen as a user's tap on the app's icon (or on a link)
 * does. The catalogue, Remote Config and the games backend are a local server on this machine.
 * Prints the screen that shows and what the link did.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostMediaSession::class, HostMediaController::class, HostTransportControls::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        // The cast fails unless the manifest names CountryRadiosApplication.
        val app = RuntimeEnvironment.getApplication() as CountryRadiosApplication
        println("Application: ${app.javaClass.name} (${app.packageName})")
        installManifestProviders()
        serveBinds(MediaService2::class.java)
        // The app's sync service, which the device runs when the main screen asks for it; once here,
        // as on a device where the app has run before, so that the first screen has the catalogue.
        Robolectric.buildService(APISyncService::class.java).create().startCommand(0, 1)
        // Bounded by awaitMain's ten seconds, so a sync that stores no radios fails the run.
        awaitMain { app.daoSession.radios(null, null).isNotEmpty() }

        // Robolectric loads this class anew: what main() found comes as system properties.
        val link = System.getProperty("start.link").orEmpty()
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        println("Launcher: ${SplashActivity::class.java.simpleName} with $intent")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent.setClass(app, SplashActivity::class.java)).setup().get()
        awaitMain { shadowOf(splash).peekNextStartedActivity() != null }
        println("Remote Config: ${app.uiRemoteConfig.javaClass.simpleName} updated from the fetched values")
        // This takes the intent the splash started, so it is consumed.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // The screen's lists, the media connection and any link's play run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        val bar = main.binding.crBottombar
        println("Screen: ${main.javaClass.simpleName}, tab \"${bar.menu.findItem(bar.selectedItemId)?.title}\"")
        println("Tabs: " + (0 until bar.menu.size()).joinToString { bar.menu.getItem(it).title })
        println("Texts shown:")
        main.window.decorView.rootView.texts().forEach { println("  $it") }
        // System properties are shared by the whole JVM, so what the dispatcher in main recorded
        // is visible despite the reloaded class.
        println("Streams asked for: ${System.getProperty("start.streams") ?: "none"}")
        println("Favorites: ${app.createUserContent().getFavorites().joinToString { it.selectable.title }.ifEmpty { "none" }}")
        screenshot(main.window.decorView.rootView)
    }

    /**
     * Walks depth-first in child order. A hidden view skips its whole subtree, and only non-blank
     * TextView texts are kept, buttons included.
     */
    private fun View.texts(): List<String> = when {
        !isShown -> emptyList()
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        this is TextView && text.isNotBlank() -> listOf(text.toString())
        else -> emptyList()
    }

    /**
     * Saves the screen as target/start-screen.png where Robolectric's native graphics draw here.
     */
    private fun screenshot(root: View) {
        // Any failure is printed rather than failing the run. A zero width or height makes
        // createBitmap throw, and a missing target directory makes the write fail.
        runCatching {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Screenshot: target/start-screen.png") }
            .onFailure { println("Screenshot: not taken (${it.message})") }
    }

    companion object {
        /**
         * One server per JVM, started in main. The test reaches it only through the URLs placed in
         * system properties.
         */
        private val server = MockWebServer()

        /**
         * The path is relative to the working directory.
         */
        private fun file(name: String) = File("stubs/start/$name").readText()

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.link", args.firstOrNull().orEmpty())
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path.orEmpty()
                    return when {
                        path == "/catalogue.json" ->
                            MockResponse().setBody(file("catalogue.json").replace("SERVER", server.url("/").toString().trimEnd('/')))
                        path == "/remoteconfig.json" -> MockResponse().setBody(file("remoteconfig.json"))
                        // A stream that never answers: the station stays loading.
                        path.startsWith("/stream/") -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE).also {
                            // The first path is stored alone; later ones are appended after ", ".
                            System.setProperty("start.streams", listOfNotNull(System.getProperty("start.streams"), path).joinToString())
                        }
                        else -> MockResponse().setBody("""{"InstallationID":"local","SecretKey":"local","SessionID":"local"}""")
                    }
                }
            }
            server.start()
            val url = server.url("/").toString()
            System.setProperty("games.api.endpoint", url)
            System.setProperty("catalogue.api.endpoint", url)
            System.setProperty("remoteconfig.endpoint", url)
            // All endpoints are set before the test runs, so the app finds them at start.
            System.setProperty("reachability.host", "localhost")
            // This runs in this JVM, so the properties set above reach the test.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            server.shutdown()
            // Exits 0 on success, 1 on any failure, and ends threads that are still running.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
