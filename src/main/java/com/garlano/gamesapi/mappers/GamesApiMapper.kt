/*
 * Builds the request bodies for device registration, session start and play start and end logging.
 * The constructor holds the version name, application ID and debug flag that several bodies
 * repeat. Device details come from Build, Locale and the window manager at the moment of each
 * call. The play bodies copy counters and timers from a GameProgress snapshot and turn
 * milliseconds into seconds. The extension properties at the end turn enums and Booleans into the
 * integer codes those bodies carry.
 */
package com.garlano.gamesapi.mappers

import android.app.Application
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import com.garlano.gamesapi.api.model.auth.RegisterDeviceBody
import com.garlano.gamesapi.api.model.auth.StartSessionBody
import com.garlano.gamesapi.api.model.log.PlayEndedBody
import com.garlano.gamesapi.api.model.log.PlayStartedBody
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.repository.model.GameProgress
import java.util.Locale

class GamesApiMapper(
    private val application: Application,
    private val appVersionName: String,
    private val applicationID: String,
    private val isDebug: Boolean = true
) {

    /**
     * Registration sends the platform code as text, so Android becomes "0", while the play-started
     * body carries the same code as an Int.
     */
    fun registerDeviceBody(deviceID: String): RegisterDeviceBody =
        RegisterDeviceBody(
            appVersion = appVersionName,
            platform = Platform.Android.api.toString(),
            deviceID = deviceID,
            appID = applicationID
        )

    /**
     * The screen size is read again on every call, so it follows the display's current size and
     * orientation at that moment.
     */
    fun startSessionBody(): StartSessionBody {
        val (width, height) = getScreenSize()
        return StartSessionBody(
            networkStatus = "wifi",
            locale = Locale.getDefault().toString(),
            deviceModel = Build.MODEL,
            deviceVendor = Build.MANUFACTURER,
            osVersion = Build.VERSION.SDK_INT,
            osName = "android",
            screenWidth = width,
            screenHeight = height
        )
    }

    /**
     * Booleans go out as 1 or 0 through the api extension, so success = true and isFavorite =
     * false become playableSuccess 1 and playableIsFavorite 0. An empty set of searched terms
     * becomes a null searchTerms.
     */
    fun logPlayStartedBody(
        deviceUdid: String,
        playableId: Long,
        type: GamePlayableType,
        success: Boolean,
        isFavorite: Boolean,
        progress: GameProgress
    ): PlayStartedBody {
        return PlayStartedBody(
            isDebug = isDebug.api,
            appId = applicationID,
            platform = Platform.Android.api,
            playableType = type.api,
            playableId = playableId.toString(),
            playableSuccess = success.api,
            // foreground session time in seconds
            foregroundBeforePlaySeconds = progress.foregroundSessionTime.totalMs / 1000,
            appVersion = appVersionName,
            deviceUdid = deviceUdid,
            searchTerms = progress.searchedTerms.getSearchTerms(),
            playableIsFavorite = isFavorite.api,
            interstitialsDisplayed = progress.interstitialsDisplayed,
            topStationsClicks = progress.topStationsClicks,
            topRecentsClicks = progress.topRecentsClicks,
            topFavoritesClicks = progress.topFavoritesClicks,
            topNearMeClicks = progress.topNearMeClicks,
            topCustomTabsClicks = progress.topCustomTabsClicks,
            bottomHomeClicks = progress.bottomHomeClicks,
            bottomStationsClicks = progress.bottomStationsClicks,
            bottomNationalsClicks = progress.bottomNationalsClicks,
            bottomRegionalsClicks = progress.bottomRegionalsClicks,
            bottomFavoritesClicks = progress.bottomFavoritesClicks,
            bottomPodcastsClicks = progress.bottomPodcastsClicks,
            bottomPreferencesClicks = progress.bottomPreferencesClicks
        )
    }

    /**
     * Both play durations are turned from milliseconds into seconds, so with whole-number
     * milliseconds, 2500 ms of play becomes 2 seconds.
     */
    fun logPlayEndedBody(
        playStartedId: String,
        fromError: Boolean,
        progress: GameProgress
    ) = PlayEndedBody(
        playStartedId = playStartedId,
        fromError = fromError,
        playTimeSeconds = progress.playTotalTime.totalMs() / 1000,
        playTimeBackgroundSeconds = progress.playBackgroundTime.totalMs() / 1000
    )

    /**
     * Returns null rather than "[]" for an empty set. Otherwise it joins the terms in the set's
     * iteration order, so {rock, jazz} gives "[rock,jazz]".
     */
    private fun Set<String>.getSearchTerms(): String? {
        if (isEmpty()) return null
        return joinToString(separator = ",", prefix = "[", postfix = "]")
    }

    /**
     * Uses the real size of the default display in pixels, which includes areas such as the system
     * bars.
     */
    private fun getScreenSize(): ScreenSize {
        val wm = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val point = Point()
        wm.defaultDisplay.getRealSize(point)
        return ScreenSize(
            width = point.x,
            height = point.y
        )
    }

    private fun osNameFormatted(): String {
        return "Android OS API-${Build.VERSION.SDK_INT}"
    }

    data class ScreenSize(val width: Int, val height: Int)

}

/**
 * The when has no else branch, so adding a Platform entry fails to compile until that entry gets a
 * code here, and the same holds for GamePlayableType below.
 */
internal val Platform.api: Int
    get() = when (this) {
        Platform.Android -> 0
        Platform.Ios -> 1
        Platform.Web -> 2
    }

internal val GamePlayableType.api: Int
    get() = when (this) {
        GamePlayableType.RADIO -> 0
        GamePlayableType.PODCAST -> 1
    }

internal val Boolean.api: Int
    get() = if (this) 1 else 0
