/*
 * Checks favorites, recents, region listings, location permission, podcasts by country,
 * notification suggestions and usage tracking through the DAO session of the Application. Before
 * each test, the catalogue is replaced with five radios and two podcasts. Three region-1 radios
 * have different places, so their order can be compared with and without a simulated GPS fix. The
 * app, user and country getters build from the current Application on every access. As a result,
 * user content and the country repository are fresh objects each time they are used, while the
 * data they read stays in the database.
 */
package com.garlano.ituner

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.garlano.ituner.location.MytunerLocationManager
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.usagetracker.AppUsageTrackerModule
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.playables.GetRecommendedItemsUseCase
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.ituner.usecases.playables.suggestions.GetNotificationSuggestionsUseCase
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries.isFavorite
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules the screens stand on, through the database the Application opens.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    private val app get() = CountryRadiosApplication.instance
    private val user get() = app.createUserContent()
    /**
     * Built with GetLastLocationAny, so the order of stations depends on whatever location the
     * test has simulated.
     */
    private val country get() = CountryContentRepository(GetLastLocationAny)

    // Region 1: r1 (no place), r3 near the equator, r4 at 10 degrees north; region 2: r2, r5.
    private val r1 = radio(1, 1, null)
    private val r2 = radio(2, 2, null)
    private val r3 = radio(3, 1, 0.0)
    private val r4 = radio(4, 1, 10.0)
    private val r5 = radio(5, 2, null)
    /**
     * The two country codes differ in case on purpose, for the case-insensitive lookup in
     * podcastsByCountryIgnoringCase.
     */
    private val br = Podcast(9, "P", "A", "", "D", "BR")
    private val us = Podcast(10, "Q", "B", "", "E", "us")

    /**
     * A longitude is given only when a latitude is, so a radio either has both coordinates or has
     * none.
     */
    private fun radio(id: Long, region: Long, lat: Double?) =
        Radio(id, "R$id", "", "http://stream/$id", "FM", region, lat, lat?.let { 0.0 })

    @Before
    fun catalogue() {
        // Each test starts from the same catalogue, with r1 to r5 and both podcasts.
        app.daoSession.replaceCatalogue(listOf(r1, r2, r3, r4, r5), listOf(br, us))
    }

    @Test
    fun favoritesToggleOnTopAndKeepTheSavedOrder() {
        // Counts USER_SELECTED_UPDATE broadcasts; they are delivered on the main looper and only
        // counted after idle().
        var updates = 0
        EventsHelper.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates++ }
        }, "com.garlano.mytuner.events.USER_SELECTED_UPDATE")

        val useCase = RecentFavoritesUseCase(user, PodcastsRepository, app.analyticsManager)
        // toggleFavoriteSync returns the new state: true when an item was added and false when it
        // was removed.
        assertTrue(useCase.toggleFavoriteSync(r1))
        assertTrue(useCase.toggleFavoriteSync(br))
        assertTrue(useCase.toggleFavoriteSync(r2))
        assertFalse(useCase.toggleFavoriteSync(br))
        assertFalse(isFavorite(app.daoSession, br))
        assertTrue(useCase.toggleFavoriteSync(r3))
        // The newest favorite comes first: r3, then r2, then r1. The br podcast is missing because
        // it was toggled off.
        assertEquals(listOf(r3, r2, r1), user.getFavorites().map { it.selectable })

        // As the reorder screen saves: r1 dragged to the top, r2 deleted, positions reversed.
        val favorites = user.getFavorites()
        // The first list names the favorites to delete, and favorites[1] is r2. The second list
        // assigns positions, and the higher one comes first: r1 at 1 is listed before r3 at 0.
        user.changeFavorites(listOf(favorites[1]), listOf(UserSelectedEntity(r1, 1), UserSelectedEntity(r3, 0)))
        assertEquals(listOf(r1, r3), user.getFavorites().map { it.selectable })
        // The argument limits the result, so only the first radio favorite comes back.
        assertEquals(listOf(r1), user.getFavoriteRadios(1).map { it.selectable })
        assertTrue(isFavorite(app.daoSession, r3))
        assertFalse(isFavorite(app.daoSession, r2))

        shadowOf(Looper.getMainLooper()).idle()
        // The count is six: five toggles plus one changeFavorites.
        assertEquals(6, updates)
    }

    @Test
    fun recentsLastPlayedFirstWhileInTheCatalogue() {
        // r1 is played twice, so it becomes both the oldest and the newest recent.
        listOf(r1, br, r2, r1).forEach(user::addRecent)
        // Recents are ordered by their last play, and each item appears once: r1, r2, br.
        assertEquals(listOf(r1, r2, br), AppContentRepository(country, user).getRecents().map { it.selectable })
        // Only radios are kept, and a limit of 4 is more than there are.
        assertEquals(listOf(r1, r2), user.getRecentRadios(4).map { it.selectable })

        app.daoSession.replaceCatalogue(listOf(r2), listOf(br))
        // Once r1 is gone from the catalogue, its recent entry is no longer returned.
        assertEquals(listOf(r2, br), user.getRecents().map { it.selectable })
    }

    @Test
    fun regionStationsInRankOrNearestFirst() {
        // With -1, all three region-1 stations are returned; with 2, only the first two of the
        // same order.
        assertEquals(listOf(r1, r3, r4), country.getStationsFromRegion(1, -1))
        assertEquals(listOf(r1, r3), country.getStationsFromRegion(1, 2))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 9.0; longitude = 0.0; time = 1 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        // Nearest first: r4 is 1 degree of latitude away, r3 is 9 degrees away, and r1 has no
        // place, so it comes last.
        assertEquals(listOf(r4, r3, r1), country.getStationsFromRegion(1, -1))
        // The subtitle gains the distance to r4. One degree of latitude is about 111 km.
        assertEquals("FM · 111 km", r4.getSubTitle(GetLastLocationAny()))
    }

    @Test
    fun theLocationPermissionIsAskedWithTheCallersRequestCode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The request code given by the caller has to come back unchanged on the permission
        // request.
        MytunerLocationManager.triggerLocationUpdate(activity, 21845)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(21845, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in request.requestedPermissions)
        // Asking for the permission grants nothing; the grant in
        // regionStationsInRankOrNearestFirst does not carry over to this test.
        assertFalse(MytunerLocationManager.hasCoarseOrFinePermission(activity))
    }

    @Test
    fun podcastsByCountryIgnoringCase() {
        // Matching ignores case in both directions: a lower-case query finds "BR", and an
        // upper-case query finds "us".
        assertEquals(listOf(br), PodcastsRepository.getPodcasts("br"))
        assertEquals(listOf(us), PodcastsRepository.getPodcasts("US"))
    }

    @Test
    fun suggestionsFillEachPositionWithANewStation() = runBlocking {
        // Without remote settings every position asks for a recent; the missing ones are top stations.
        listOf(r3, r1).forEach(user::addRecent)
        // The use case is invoked as a function.
        val suggestions = GetNotificationSuggestionsUseCase(
            user, GetRemoteTopStationsUseCase(country), GetRecommendedItemsUseCase(country, user)
        )()
        assertEquals(-1, suggestions.scheduleDelaySeconds)
        // The recents come first, newest first (r1 then r3). The positions left over are filled
        // with stations not yet chosen, r2 and r4.
        assertEquals(
            listOf(r1, r3, r2, r4),
            with(suggestions) { listOf(recent1, recent2, recent3, recent4) }
        )
        // The recommendations leave out the recents r1 and r3.
        assertEquals(listOf(r2, r4), GetRecommendedItemsUseCase(country, user)(2))
    }

    @Test
    fun sessionsAndPlayTimesAreKeptAcrossStarts() {
        val usage = app.appUsageTrackerModule
        // The app start of this test is counted as the first session.
        assertEquals(1, usage.sessionsCount)
        assertFalse(usage.hasExecutedFirstClick())
        usage.disableFirstClick()
        // A total of 130 and a session time of 30.
        usage.setPlayTimes(130, 30)

        // A new module reads the values already stored, and startSession counts the second
        // session.
        val nextStart = AppUsageTrackerModule(app).apply { startSession() }
        assertEquals(2, nextStart.sessionsCount)
        assertTrue(nextStart.hasExecutedFirstClick())
        assertEquals(130, nextStart.totalPlayTime)
        // The total carries over, but the session play time starts again from 0.
        assertEquals(0, nextStart.sessionPlayTime)
    }
}
