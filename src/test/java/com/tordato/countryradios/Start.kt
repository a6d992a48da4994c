package com.tordato.countryradios

import androidx.preference.PreferenceManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

/**
 * Starts the app in its host, as the README says: Robolectric creates the Application from the
 * manifest; the games backend is a local server on this machine. Prints what started.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as CountryRadiosApplication
        println("Application: ${app.javaClass.name} (${app.packageName})")
        println("Games repository: ${app.gamesRepository.javaClass.name}")
        // The repository registers the device and starts a session in the background.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val deadline = System.currentTimeMillis() + 10_000
        while (!prefs.contains("GAME_APP_SESSION_TOKEN") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        println("Games session started: ${prefs.contains("GAME_APP_SESSION_TOKEN")}")
    }

    companion object {
        private val backend = MockWebServer()

        @JvmStatic
        fun main(args: Array<String>) {
            backend.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    println("Games backend called: ${request.path}")
                    return MockResponse().setBody(
                        """{"InstallationID":"local","SecretKey":"local","SessionID":"local"}"""
                    )
                }
            }
            backend.start()
            System.setProperty("games.api.endpoint", backend.url("/").toString())
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            backend.shutdown()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
