/*
 * Robolectric tests that drive consent, ads and billing through the objects owned by the running
 * Application. startIn fakes the network country, installs manifest providers, builds an activity,
 * records the preload-consent answer and then starts AdManager. answerForm shows the consent form,
 * clicks one button and returns the single consent result. The tests then check consent flags,
 * native-ad and banner state, billing callbacks and IAB preference parsing. The @After hook resets
 * AdManager and the paid flag, since both are process-wide.
 */
package com.garlano.coreprovider

import android.app.Activity
import android.app.AlertDialog
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.garlano.coreprovider.ads.notgdpr.NotGdprConsentActivity
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.BillingModuleImpl
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.coreprovider.consent.iab.IABTCFUtils
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import com.garlano.coreprovider.consent.model.CmpConsentResult
import com.garlano.coreprovider.consent.tcfextensions.TcfExtensions
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsentNoop
import com.garlano.coreprovider.location.LocationProviderImpl
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.application.AppSettingsManager
import com.tordato.countryradios.awaitMain
import com.tordato.countryradios.installManifestProviders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature

/**
 * Consent, ads and billing through the objects the Application creates.
 */
@RunWith(RobolectricTestRunner::class)
class AdsConsentBillingTest {

    /**
     * Getters rather than stored values, so each access reads the current Application instance.
     */
    private val app get() = MyApplication.instance
    private val consent get() = app.adsConsent

    /**
     * Runs after every test: AdManager and AppSettingsManager.isPaid are global, so a paid flag
     * set in one test would otherwise hide ads in the next.
     */
    @After
    fun leaveAdsState() {
        AdManager.onDestroy()
        AppSettingsManager.isPaid = false
    }

    private fun startIn(country: String): Pair<Activity, List<Boolean>> {
        // The network country decides the consent region: "de" and "fr" land inside it and "us"
        // lands outside, as the preload lists assert.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso(country)
        installManifestProviders()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val preload = mutableListOf<Boolean>()
        // Registered before AdManager.onCreate so the answer is caught; each callback appends
        // three flags in the order success, inside region, consent given.
        consent.observePreload(object : PreloadConsentListener {
            override fun onRequestFinished(success: Boolean, insideConsentRegion: Boolean, hasConsentBeenGiven: Boolean) {
                preload += listOf(success, insideConsentRegion, hasConsentBeenGiven)
            }
        })
        AdManager.onCreate(activity)
        // Waits for the first callback; tests compare the whole list, so a second callback would
        // make them fail.
        awaitMain { preload.isNotEmpty() }
        return activity to preload
    }

    /**
     * button is an AlertDialog button constant; the tests click BUTTON_POSITIVE to accept and
     * BUTTON_NEGATIVE to reject.
     */
    private fun answerForm(activity: Activity, button: Int): CmpConsentResult {
        val results = mutableListOf<CmpConsentResult>()
        consent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(triggeredByUser: Boolean, result: CmpConsentResult) {
                results += result
            }

            override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) = Unit
        })
        consent.loadAndShowConsentPopup(activity, false)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        awaitMain { results.isNotEmpty() }
        // single() also fails the test if the click produced more than one consent result.
        return results.single()
    }

    @Test
    fun insideTheConsentRegionAdsWaitForTheFormAndItsAnswer() {
        val (activity, preload) = startIn("de")
        // Reads as: request succeeded, inside the region, no consent given yet.
        assertEquals(listOf(true, true, false), preload)
        val nativeAd = app.getNativeAd(activity)
        nativeAd.startLoading()
        // Before the form is answered, ads may not be requested, so the native ad that was started
        // cannot reload.
        assertFalse(consent.canRequestAds())
        assertFalse(nativeAd.canReload())

        val result = answerForm(activity, AlertDialog.BUTTON_POSITIVE)

        assertTrue(result.allowPersonalizedAds)
        // Tri-state: true after accepting, false after rejecting, null outside the region.
        assertEquals(true, consent.gdprUserConsentedToTcfPersonalizedAds())
        assertTrue(consent.getTimestampFromLastConsent() > 0)
        // The waiting native ad asks once consent allows it; no network fills, so the in-house
        // placeholder stays.
        awaitMain { nativeAd.canReload() }
        // The headline is accepted if it matches any of the three in-house titles.
        val headline = nativeAd.findViewById<TextView>(com.garlano.itunerlib.R.id.appinstall_headline).text
        assertTrue(headline in listOf("Solitaire", "Word Search", "myTuner Radio Free"))
        // The loading overlay is hidden once the placeholder is shown.
        assertEquals(View.GONE, nativeAd.findViewById<View>(com.garlano.itunerlib.R.id.loading_overlay).visibility)
    }

    @Test
    fun rejectingTheFormGivesNonPersonalizedAds() {
        val (activity, _) = startIn("fr")
        val result = answerForm(activity, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(result.allowPersonalizedAds)
        assertEquals(false, consent.gdprUserConsentedToTcfPersonalizedAds())
        // Rejecting still lets ads be requested, only without personalisation.
        assertTrue(consent.canRequestAds())
    }

    @Test
    fun outsideTheRegionTheUsersOwnChoiceFlagsPersonalizedAds() {
        val (_, preload) = startIn("us")
        // Outside the region, consent counts as already given.
        assertEquals(listOf(true, false, true), preload)
        assertNull(consent.gdprUserConsentedToTcfPersonalizedAds())
        // Until the user chooses, ads are not flagged as non-personalised.
        assertEquals(false, consent.flagNonPersonalizedAds())
        val changes = mutableListOf<Boolean>()
        consent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(triggeredByUser: Boolean, result: CmpConsentResult) = Unit
            override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) {
                changes += allowPersonalizedAds
            }
        })

        val screen = Robolectric.buildActivity(NotGdprConsentActivity::class.java).setup().get()
        // The view ids are looked up by name through reflection on the library's R.id class.
        val ids = com.garlano.coreprovider.ads.R.id::class.java
        fun view(name: String) = screen.findViewById<TextView>(ids.getField(name).getInt(null))
        assertEquals("Country Radios", view("tv_title").text)
        assertEquals("Country Radios is free thanks to ads.", view("tv_message_first").text.toString())
        // The link's dialog is only checked for having been shown.
        view("tv_message_link").performClick()
        assertNotNull(ShadowAlertDialog.getLatestDialog())
        // Declining must report allowPersonalizedAds as false and switch on the non-personalised
        // flag.
        view("btn_consent_no").performClick()
        awaitMain { changes.isNotEmpty() }

        assertTrue(screen.isFinishing)
        assertEquals(listOf(false), changes)
        assertEquals(true, consent.flagNonPersonalizedAds())
    }

    @Test
    fun bannerShowsOnlyForFreeUsersThatAdsMayReach() {
        val (activity, _) = startIn("us")
        val container = FrameLayout(activity)
        AdManager.onStart(activity, container)
        // A stop followed by a second start leaves one banner in the container, not two.
        assertEquals(1, container.childCount)
        AdManager.onStop()
        AdManager.onStart(activity, container)
        assertEquals(1, container.childCount)

        // AdManager is destroyed first, so the next start reads the new paid flag.
        AdManager.onDestroy()
        AppSettingsManager.isPaid = true
        val paidContainer = FrameLayout(activity)
        AdManager.onStart(activity, paidContainer)
        // Paid users get no banner, no native ads and no native wrapper.
        assertEquals(0, paidContainer.childCount)
        assertFalse(AdManager.canShowNativeAds)
        assertNull(AdManager.getNativeWrapper())
    }

    @Test
    fun theAppStartsUnpaidAndOnlyPurchasesSignedWithTheAppKeyCount() {
        assertTrue(AdPreferencesUseCase(app).firstLaunchTimestamp > 0)
        // Google Play cannot be reached here: the app's billing answers unpaid.
        val inits = mutableListOf<Boolean>()
        app.billingModule.connect(object : BillingModule.InitListener {
            override fun onInit(appWasPurchased: Boolean) {
                inits += appWasPurchased
            }
        })
        awaitMain { inits.isNotEmpty() }
        // Without a reachable store, billing reports a single init saying the app was not
        // purchased.
        assertEquals(listOf(false), inits)
        assertFalse(AppSettingsManager.isPaid)

        // A fresh 2048-bit RSA pair; the module verifies purchases against its public half,
        // Base64-encoded without line breaks.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val module = BillingModule.getComponent(app, listOf("pro_upgrade"), publicKey) as BillingModuleImpl
        val bought = mutableListOf<AppSkuPrice>()
        module.addPurchaseListener(object : BillingModule.PurchaseListener {
            override fun onAppPurchased(appSkuPrice: AppSkuPrice, alreadyOwned: Boolean) {
                bought += appSkuPrice
            }
        })
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        fun purchase(product: String, signer: PrivateKey): Purchase {
            // The signature covers these exact JSON bytes with SHA1withRSA and verifies only
            // against the key that signed them.
            val json = """{"orderId":"GPA.1","productId":"$product","purchaseState":0,"purchaseToken":"t","acknowledged":true}"""
            val signature = Signature.getInstance("SHA1withRSA").run {
                initSign(signer)
                update(json.toByteArray())
                Base64.encodeToString(sign(), Base64.NO_WRAP)
            }
            return Purchase(json, signature)
        }
        // A second, unrelated key pair; its signatures do not verify against publicKey.
        val stranger = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private

        // First batch: pro_upgrade signed by the stranger, plus "other" signed with the app key
        // but outside the module's product list; neither may produce a callback. Second batch: a
        // correctly signed pro_upgrade.
        module.onPurchasesUpdated(ok, mutableListOf(purchase("pro_upgrade", stranger), purchase("other", keys.private)))
        module.onPurchasesUpdated(ok, mutableListOf(purchase("pro_upgrade", keys.private)))

        awaitMain { bought.isNotEmpty() }
        // The other two were dropped, not late.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Exactly one callback, for pro_upgrade.
        assertEquals(listOf("pro_upgrade"), bought.map { it.sku })
    }

    @Test
    fun consentRulesReadTheIabValues() {
        // Google Additional Consent: V1 lists consented providers; V2 also the disclosed ones.
        val v1 = TcfExtensions.decodeGoogleAdditionalConsent("1~7.3234")
        assertTrue(v1.hasUserConsented("3234"))
        assertFalse(v1.wasDisclosed("3234"))
        val v2 = TcfExtensions.decodeGoogleAdditionalConsent("2~7~dv.3234")
        assertFalse(v2.hasUserConsented("3234"))
        assertTrue(v2.wasDisclosed("3234"))
        assertTrue(v2.wasDisclosed("7"))
        // A string missing the disclosed part, or with an unrecognised leading version, yields the
        // shared no-op object rather than an error.
        assertSame(TcfGoogleAdditionalConsentNoop, TcfExtensions.decodeGoogleAdditionalConsent("2~7"))
        assertSame(TcfGoogleAdditionalConsentNoop, TcfExtensions.decodeGoogleAdditionalConsent("9~7"))

        // Personalized ads need purposes 1, 3 and 4 and Google (vendor 755).
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Positions count from 1: "1011" sets purposes 1, 3 and 4, and vendor 755 is the 755th
        // character, so 755 ones include it.
        prefs.edit().putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_PurposeConsents", "1011").putString("IABTCF_VendorConsents", "1".repeat(755)).commit()
        assertEquals(true, IABTCFUtils.canShowPersonalizedAds(app))
        // "1010" drops purpose 4, so personalised ads are refused.
        prefs.edit().putString("IABTCF_PurposeConsents", "1010").commit()
        assertEquals(false, IABTCFUtils.canShowPersonalizedAds(app))
        // 754 ones stop one short of vendor 755, which then counts as no consent.
        prefs.edit().putString("IABTCF_PurposeConsents", "1011").putString("IABTCF_VendorConsents", "1".repeat(754)).commit()
        assertEquals(false, IABTCFUtils.canShowPersonalizedAds(app))

        // No location without permission.
        val errors = mutableListOf<Exception>()
        LocationProviderImpl(app).getLastLocation({ }, { errors += it })
        // Errors is checked straight after the call with no waiting, so the error callback must
        // arrive synchronously, exactly once.
        assertEquals(1, errors.size)
    }
}
