/*
 * Each test launches the app through MainScreenHost, which also serves the stream URLs and records
 * the paths requested. The tests then drive the bottom bar, the search bar or the list rows as a
 * user would. Screens are found as the nav host's current destination and lists are found by id.
 * Every check polls with awaitMain, since navigation and database loads finish later. A catalogue
 * of three stations, one region, one podcast and one episode is written before each test, and the
 * host is torn down after it.
 */
package com.tordato.countryradios.screens.lists

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.Region
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.HostMediaController
import com.tordato.countryradios.HostMediaSession
import com.tordato.countryradios.HostTransportControls
import com.tordato.countryradios.MainScreenHost
import com.tordato.countryradios.R
import com.tordato.countryradios.awaitMain
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.countryradios.screens.reorderfavorites.ReorderFavoritesAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Locale

/**
 * The main graph's list screens as the bottom bar, the header and the lists open them. The streams
 * come from a local server that never answers, so what starts stays loading and the server shows
 * which stream was asked for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostMediaSession::class, HostMediaController::class, HostTransportControls::class])
class ListScreensTest {

    private val app get() = CountryRadiosApplication.instance
    /**
     * Gives the stream URLs below and records in streams the paths later asked for.
     */
    private val host = MainScreenHost()
    /**
     * Only Beta Norte has a region, id 3, which is the North region written in setUp; the other
     * two have none.
     */
    private val radios = listOf(
        Radio(1, "Alpha FM", "", host.url("/1"), "FM", null, null, null),
        Radio(2, "Beta Norte", "", host.url("/2"), "FM", 3, null, null),
        Radio(3, "Gamma FM", "", host.url("/3"), "FM", null, null, null),
    )
    /**
     * The country is the default locale's, and episode 70 belongs to this podcast's id 7.
     */
    private val podcast = Podcast(7, "Talk", "Ann", "", "About talk", Locale.getDefault().country)
    private val episode = PodcastEpisode(70, 7, "One", "", host.url("/70"), "The first")

    @Before
    fun setUp() {
        host.setUp()
        app.daoSession.replaceCatalogue(radios, listOf(podcast), listOf(Region(3, "North")), listOf(episode))
    }

    @After
    fun tearDown() = host.tearDown()

    /**
     * Opens the app from the launcher: SplashActivity fetches Remote Config and starts the main screen.
     */
    private fun launch() = host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

    /**
     * The nav host's primary navigation fragment is the current destination; it is null until
     * navigation settles, which the polls tolerate.
     */
    private fun MainActivity.screen(): Fragment? =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    private fun MainActivity.list(id: Int): RecyclerView? = screen()?.view?.findViewById(id)

    /**
     * A null receiver or a missing view yields null, which never equals a list, so awaitMain keeps
     * waiting instead of throwing.
     */
    private fun RecyclerView?.titles() =
        this?.children?.mapNotNull { it.findViewById<TextView>(R.id.tv_title)?.text?.toString() }?.toList()

    private fun RecyclerView.row(title: String) = children.first { it.findViewById<TextView>(R.id.tv_title)?.text == title }

    /**
     * Taps the row until the screen's media connection is up and the stream is asked for; the row then
     * shows as the one playing.
     */
    private fun RecyclerView.play(title: String, stream: String) {
        // The click repeats on each poll because a tap does nothing until the media connection is
        // up; idling 300 ms lets a tap's work run before the path is checked.
        awaitMain { row(title).performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); stream in host.streams }
        awaitMain { row(title).isSelected }
    }

    @Test
    fun theStationsTabListsTheCatalogueInRankAndTheNationalsMenuOnlyTheStationsOfNoRegion() {
        val stations = launch()
        // Setting selectedItemId runs the bottom bar's selection as a tap would.
        stations.binding.crBottombar.selectedItemId = R.id.tab_stations
        // Without remote config the stations tab shows all three stations, including Beta Norte
        // despite its region.
        awaitMain { stations.list(R.id.resultsShortList).titles() == listOf("Alpha FM", "Beta Norte", "Gamma FM") }

        // An order that leaves out the favorites and preferences falls back to the nationals menu as it is.
        host.remoteConfig = """{"BETA_REGIONALS_ENABLED": "true", "BETA_REGIONALS_MENU_ORDER": "1,2"}"""
        // The second launch reads the remote config set just before it.
        val activity = launch()
        val menu = activity.binding.crBottombar.menu
        // Neither the stations tab nor the home tab appears; nationals comes first and is
        // selected.
        assertEquals(listOf(R.id.tab_nationals, R.id.tab_regions, R.id.tab_favorites, R.id.tab_podcasts, R.id.tab_preferences),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        assertEquals(R.id.tab_nationals, activity.binding.crBottombar.selectedItemId)
        // Beta Norte is left out for its region 3, which leaves ids 1 and 3.
        awaitMain { activity.list(R.id.resultsShortList).titles() == listOf("Alpha FM", "Gamma FM") }
    }

    @Test
    fun aRegionOpensWithItsStationsAndOnePlays() {
        host.remoteConfig = """{"BETA_REGIONALS_ENABLED": "true"}"""
        val activity = launch()
        activity.binding.crBottombar.selectedItemId = R.id.tab_regions
        // The regions screen's view is itself a ListView, with one row for the one region.
        awaitMain { (activity.screen()?.view as? ListView)?.childCount == 1 }
        val regions = activity.screen()!!.view as ListView
        assertEquals("North", (regions.getChildAt(0) as TextView).text)
        // Position 0 with id 0 opens the North region, whose only station is Beta Norte.
        regions.performItemClick(regions.getChildAt(0), 0, 0)

        awaitMain { activity.list(R.id.rvRadiosList).titles() == listOf("Beta Norte") }
        activity.list(R.id.rvRadiosList)!!.play("Beta Norte", "/2")
    }

    @Test
    fun thePodcastsTabOpensAPodcastWhoseEpisodePlays() {
        val activity = launch()
        activity.binding.crBottombar.selectedItemId = R.id.tab_podcasts
        awaitMain { activity.list(R.id.resultsShortList).titles() == listOf("Talk") }
        activity.list(R.id.resultsShortList)!!.row("Talk").performClick()

        awaitMain { activity.list(R.id.rvEpisodes).titles() == listOf("One") }
        // The podcast screen shows the podcast's own description.
        assertEquals("About talk", activity.screen()!!.requireView().findViewById<TextView>(R.id.tvDescription).text)
        activity.list(R.id.rvEpisodes)!!.play("One", "/70")
    }

    @Test
    fun searchFindsAStationByPartOfItsNameAndAnEmptyQueryNothing() {
        val activity = launch()
        activity.findViewById<View>(R.id.search_bar).performClick()
        awaitMain { activity.screen()?.view?.findViewById<EditText>(R.id.searchQuery) != null }
        val query = activity.screen()!!.requireView().findViewById<EditText>(R.id.searchQuery)

        // "amm" matches inside "Gamma" and in no other name.
        query.setText("amm")
        awaitMain { activity.list(R.id.searchResults).titles() == listOf("Gamma FM") }
        query.setText("")
        // An empty query clears the results instead of listing the whole catalogue.
        awaitMain { activity.list(R.id.searchResults)!!.childCount == 0 }
    }

    @Test
    fun aSavedReorderShowsInTheFavoritesAndADeletionRemovesTheFavorite() {
        val user = app.createUserContent()
        // The stations are favorited in the order 1, 2, 3 and shown newest first as Gamma, Beta,
        // Alpha.
        radios.forEach { user.toggleFavorite(it) }
        val activity = launch()
        // A lambda, so that every poll looks the list up again rather than keeping one view; it
        // gives null while the list is absent.
        val favorites = { activity.findViewById<View>(R.id.favorites_list)?.findViewById<RecyclerView>(R.id.resultsShortList) }
        awaitMain { favorites().titles() == listOf("Gamma FM", "Beta Norte", "Alpha FM") }

        activity.findViewById<View>(R.id.favorites_list).findViewById<View>(R.id.editList).performClick()
        awaitMain { activity.list(R.id.rvList)?.childCount == 3 }
        val rows = activity.list(R.id.rvList)!!
        // A drag moves the row as the touch helper's onMove does; the delete button removes one.
        (rows.adapter as ReorderFavoritesAdapter).moveItem(0, 1)
        rows.children.first { it.findViewById<TextView>(R.id.title).text == "Alpha FM" }.findViewById<View>(R.id.delete).performClick()
        activity.screen()!!.requireView().findViewById<View>(R.id.save).performClick()

        awaitMain { favorites()?.titles() == listOf("Beta Norte", "Gamma FM") }
        // The stored order matches the screen: radios[1] then radios[2].
        assertEquals(listOf(radios[1], radios[2]), user.getFavorites().map { it.selectable })
    }
}
