/*
 * Checks that the SDK switches follow the values fetched from Remote Config and, for the SDKs that
 * depend on consent, the user's answer. Each check first fetches values through activate, which
 * enqueues one reply on the local server and waits until the fetch succeeds. It then calls the
 * app's init or consent entry points and reads each SDK's started flag, component state or
 * collection setting. The endpoint property points the fetch at the server only while a test runs,
 * and the last fetch leaves no value set.
 */
package com.tordato.countryradios

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.preference.PreferenceManager
import com.garlano.mytunerlib.TopsMenuNewSongs
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.speedchecker.android.sdk.SpeedcheckerSDK
import com.tordato.speedchecker.wrapper.SpeedCheckerWrapper
import com.welnevo.sdk.domain.WelneVoSdk
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SDK switches follow the values fetched from Remote Config and the user's consent.
 */
@RunWith(RobolectricTestRunner::class)
class SdkSwitchesTest {

    /**
     * The server has no dispatcher, so it answers requests in the order their replies were
     * enqueued; each activate supplies exactly the one reply its fetch takes.
     */
    private val server = MockWebServer()
    private val app get() = CountryRadiosApplication.instance

    @Before
    fun serveRemoteConfig() {
        server.start()
        System.setProperty(FirebaseRemoteConfig.ENDPOINT_PROPERTY, server.url("/").toString())
    }

    @After
    fun stopServer() {
        // Later tests find no value of these.
        activate("{}")
        // The property is cleared only after activate, because that fetch still needs the local
        // endpoint; the server shuts down last for the same reason.
        System.clearProperty(FirebaseRemoteConfig.ENDPOINT_PROPERTY)
        server.shutdown()
    }

    private fun activate(json: String) {
        server.enqueue(MockResponse().setBody(json))
        val task = FirebaseRemoteConfig.getInstance().fetchAndActivate()
        awaitMain { task.isComplete }
        // A failed fetch stops the test here, so the assertions that follow never run against the
        // previous values.
        assertTrue(task.isSuccessful)
    }

    /**
     * DEFAULT means the first SDK component was left as the manifest declares it; DISABLED means
     * init turned it off.
     */
    private fun speedcheckerService() = app.packageManager.getComponentEnabledSetting(
        ComponentName(app, SpeedCheckerWrapper.getSdkComponents().first())
    )

    @Test
    fun topsMenuAndSpeedCheckerFollowOnlyRemoteValues() {
        // Absent from the fetched values, the keys are static: neither SDK is touched.
        activate("""{"OTHER": "1"}""")
        // The flags are compared with their values from before, not with false, since they may
        // already hold a value when the test begins.
        val speedcheckerStarted = SpeedcheckerSDK.isStarted
        val topsMenuStarted = TopsMenuNewSongs.isStarted
        SpeedCheckerWrapper.init(app)
        app.topsMenuDataSource.changeConsent(true, true)
        assertEquals(speedcheckerStarted, SpeedcheckerSDK.isStarted)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, speedcheckerService())
        assertEquals(topsMenuStarted, TopsMenuNewSongs.isStarted)

        // Remote false: SpeedChecker's components are disabled and the tops menu is turned off.
        activate("""{"INIT_SPEEDCHECKER_SDK": "false", "INIT_TOPS_MENU_SDK": "false"}""")
        SpeedCheckerWrapper.init(app)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, speedcheckerService())
        app.topsMenuDataSource.changeConsent(true, false)
        assertFalse(TopsMenuNewSongs.isStarted)

        // Remote true: SpeedChecker starts; the tops menu waits for the dialog's answer, then starts.
        activate("""{"INIT_SPEEDCHECKER_SDK": "true", "INIT_TOPS_MENU_SDK": "true"}""")
        SpeedCheckerWrapper.init(app)
        assertTrue(SpeedcheckerSDK.isStarted)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, speedcheckerService())
        app.topsMenuDataSource.changeConsent(true, false)
        assertFalse(TopsMenuNewSongs.isStarted)
        app.topsMenuDataSource.changeConsent(true, true)
        assertTrue(TopsMenuNewSongs.isStarted)
        assertEquals(2, TopsMenuNewSongs.mode)
    }

    @Test
    fun openSignalCollectsOnlyWithItsVendorAndAllItsPurposes() {
        activate("""{"INIT_OPENSIGNAL_SDK": "true"}""")
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The string has 1,263 characters, and only the last one is 1.
        val openSignalVendor = "0".repeat(1262) + "1"
        fun answer(vendors: String, purposes: String) {
            // commit writes synchronously, so both values are stored before the notify call below.
            prefs.edit().putString("IABTCF_VendorConsents", vendors).putString("IABTCF_PurposeConsents", purposes).commit()
            // The CMP's answer reaches OpenSignal through the Application's consent listener.
            app.adsConsent.notifyObtainedConsent(false)
        }

        // The purposes string has ten characters, with 1 at the first, eighth and tenth; with it,
        // collection turns on.
        answer(openSignalVendor, "1000000101")
        assertTrue(WelneVoSdk.isDataCollectionEnabled(app))
        // These are the same first nine characters without the tenth, and collection turns off.
        answer(openSignalVendor, "100000010")
        assertFalse(WelneVoSdk.isDataCollectionEnabled(app))
        // Every purpose is set, but the vendor string has only one character, so the vendor's
        // position is absent and collection stays off.
        answer("1", "1111111111")
        assertFalse(WelneVoSdk.isDataCollectionEnabled(app))
    }
}
