/*
 * Reads UI settings from Firebase Remote Config and turns them into grid layout, ad placement and
 * popup choices. Most values are read at construction and again on each updateRemoteState call,
 * and the getters return those cached fields. showNearMePermission and getTooltips read Remote
 * Config afresh on every call instead. Each reader falls back to a fixed value when the key has no
 * remote or default value or fails to parse.
 */
package com.tordato.countryradios.remoteconfig

import android.app.Application
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.tordato.countryradios.R
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupParser
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupRemoteConfig
import com.tordato.countryradios.screens.common.adapters.GetAdapterAdInterval
import com.tordato.countryradios.screens.common.adapters.GetContentAdsSpanSize
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipDataParser
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

// UI Configs
class CountryRadiosUIRemoteConfig(
    private val application: Application,
    private val analyticsManager: AnalyticsManager2,
) {
    private var showNearMePopup: NearMePopupRemoteConfig = getRemoteShowNearMePopup()
    private var useFourItems = getRemoteUseFourItems()
    var enablePlayerMREC: Boolean = getRemoteEnablePlayerMREC()
        private set
    private var restartSplash: Boolean = getRestartSplash()
    var cmpConfiguration: CmpPopupConfiguration = getRemoteCmpConfiguration()
        private set

    /**
     * Until this runs, the getters keep returning the values read at construction.
     */
    fun updateRemoteState() {
        showNearMePopup = getRemoteShowNearMePopup()
        useFourItems = getRemoteUseFourItems()
        enablePlayerMREC = getRemoteEnablePlayerMREC()
        restartSplash = getRestartSplash()
        cmpConfiguration = getRemoteCmpConfiguration()
        generateABTestingEvents()
    }

    fun showNearMePermission(): NearMePopupRemoteConfig = getRemoteShowNearMePopup()

    fun getTooltips() = getRemoteTooltips()

    fun shouldRestartSplash(): Boolean = restartSplash

    /**
     * Example: a phone whose span resource is 3, with a 360 dp wide window and USE_GRID_FOUR on,
     * gets 4; otherwise the resource value is returned.
     */
    fun getTotalSpan(): Int =
        if (isMediumSmartphone() && useFourItems) 4 else application.resources.getInteger(R.integer.v_best_span_total)

    fun getAdsSpanLookup(): GetContentAdsSpanSize =
        if (isMediumSmartphone() && useFourItems) GetContentAdsSpanSize { _, _ -> 4 }
        else GetContentAdsSpanSize.DefaultGetAdsSpan

    /**
     * In four-column mode grid items take one of the four columns, and other items take the whole
     * row, as every ad does in getAdsSpanLookup.
     */
    fun getContentSpanLookup(): GetContentAdsSpanSize =
        if (isMediumSmartphone() && useFourItems) GetContentAdsSpanSize { _, isGrid -> if (isGrid) 1 else 4 }
        else GetContentAdsSpanSize.DefaultGetContentSpan


    fun getAdapterAdInterval(): GetAdapterAdInterval =
        if (isMediumSmartphone() && useFourItems) GetAdapterAdInterval { 15 }
        else GetAdapterAdInterval.Default

    fun generateABTestingEvents() {
    }

    fun isMediumSmartphone(): Boolean = isSmartphone() && isAtLeastMediumWidth()

    /**
     * Only a span resource of exactly 3 counts as a smartphone; any other value fails this test.
     */
    fun isSmartphone(): Boolean =
        application.resources.getInteger(R.integer.v_best_span_total) == 3

    fun isAtLeastMediumWidth(): Boolean {
        val wm = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val density = application.resources.displayMetrics.density
        // Pixel width is divided by density to get dp. Example: 1080 px at density 3.0 is 360 dp
        // and passes; 720 px at density 2.25 is 320 dp and fails. From API 30 the current window
        // bounds are used, and before that the full real display size.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.currentWindowMetrics.bounds.width() / density >= 330
        } else {
            val size = Point()
            @Suppress("DEPRECATION") wm.defaultDisplay.getRealSize(size)
            size.x / density >= 330
        }
    }

    fun getRemoteUseFourItems(): Boolean {
        val value = FirebaseRemoteConfig.getInstance().getValue("USE_GRID_FOUR")
        // A remote or in-app default value that can't be read as boolean gives false; any other
        // source, such as the static fallback when no value exists, gives true.
        return when (value.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> runCatching { value.asBoolean() }.getOrDefault(
                false
            )
            else -> true
        }
    }

    fun getRemoteTooltips() = FirebaseRemoteConfig.getInstance().getValue("TOOLTIPS").let { value ->
        when (value.source) {
            // Both a parse error and a value from any other source give TooltipDataParser.EMPTY.
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> runCatching {
                value.asString().let(TooltipDataParser::parseRoot)
            }.getOrElse { TooltipDataParser.EMPTY }
            else -> TooltipDataParser.EMPTY
        }
    }

    fun getRemoteEnablePlayerMREC(): Boolean {
        val value = FirebaseRemoteConfig.getInstance().getValue("ENABLE_PLAYER_DETAIL_MREC")
        // This follows the same rules as USE_GRID_FOUR: an unreadable value gives false and a
        // missing value gives true.
        return when (value.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> runCatching { value.asBoolean() }.getOrDefault(
                false
            )
            else -> true
        }
    }

    fun getRemoteShowNearMePopup(): NearMePopupRemoteConfig {
        val value = FirebaseRemoteConfig.getInstance().getValue("SHOW_LOCATION_POPUP_SETTINGS")
        var finalValue = NearMePopupRemoteConfig.DEFAULT
        // Any exception from the parser, such as a missing key or an unknown location code, keeps
        // DEFAULT, and so does a value from any other source.
        when (value.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT ->
                finalValue = runCatching {
                    NearMePopupParser.parse(value.asString())
                }.getOrDefault(finalValue)
        }
        return finalValue
    }

    fun getRestartSplash(): Boolean {
        val value = FirebaseRemoteConfig.getInstance().getValue("SPLASH_1_HOUR")
        // Unlike USE_GRID_FOUR and ENABLE_PLAYER_DETAIL_MREC, a key with no remote or default
        // value gives false here.
        return when (value.source) {
            // As for the other flags, a value that fails to read as boolean gives false.
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> runCatching { value.asBoolean() }.getOrDefault(
                false
            )
            else -> false
        }
    }

    fun getRemoteCmpConfiguration(): CmpPopupConfiguration {
        val value = FirebaseRemoteConfig.getInstance().getValue("CONSENT_CONFIGURATION")
        var finalValue = CmpPopupConfiguration.DEFAULT
        // Malformed JSON throws from JSONObject and keeps DEFAULT; inside valid JSON,
        // CmpPopupConfiguration.parse defaults missing or invalid fields one by one.
        when (value.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT ->
                finalValue = runCatching {
                    CmpPopupConfiguration.parse(value.asString())
                }.getOrDefault(finalValue)
        }
        return finalValue
    }

}
