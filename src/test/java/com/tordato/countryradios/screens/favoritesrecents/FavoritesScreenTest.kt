/*
 * Builds a five-station catalogue with two favorites and one recent, hosts
 * FavoritesRecentsFragment in a bare FragmentActivity, and reads its three child lists through
 * their RecyclerViews. Each check polls with awaitMain because the lists fill after database
 * reads. The tap is read back from the activity-scoped MainActivityViewModel, and the removal is
 * checked both on screen and in the user content.
 */
package com.tordato.countryradios.screens.favoritesrecents

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.HostMediaController
import com.tordato.countryradios.HostMediaSession
import com.tordato.countryradios.HostTransportControls
import com.tordato.countryradios.R
import com.tordato.countryradios.awaitMain
import com.tordato.countryradios.installManifestProviders
import com.tordato.countryradios.serveBinds
import com.tordato.countryradios.screens.main.MainActivityViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import com.google.android.material.R as MaterialR

/**
 * The home/favorites screen as a tab shows it: its three lists from the database, the list/grid
 * toggle, a tap handed to MainActivity, and a favorite removed and put back with Undo.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostMediaSession::class, HostMediaController::class, HostTransportControls::class])
class FavoritesScreenTest {

    private val app get() = CountryRadiosApplication.instance
    /**
     * Each title is "R" plus the id, the strings that every title assertion below compares
     * against.
     */
    private val radios = (1L..5).map { Radio(it, "R$it", "", "http://stream/$it", "FM", 1, null, null) }

    /**
     * Each list is a child fragment whose view holds a resultsShortList RecyclerView; the !! fails
     * the test at once if that child fragment is not there.
     */
    private fun Fragment.list(id: Int) = childFragmentManager.findFragmentById(id)!!.requireView()
        .findViewById<RecyclerView>(R.id.resultsShortList)

    /**
     * Reads only the rows currently attached to the RecyclerView and skips any child without a
     * tv_title.
     */
    private fun RecyclerView.titles() = children.mapNotNull { it.findViewById<TextView>(R.id.tv_title)?.text?.toString() }.toList()

    /**
     * Throws if no attached row has that title, so it must follow an awaitMain that already saw
     * the title.
     */
    private fun RecyclerView.row(title: String) = children.first { it.findViewById<TextView>(R.id.tv_title)?.text == title }

    @Test
    fun listsFromTheDatabaseAndAFavoriteRemovedComesBackWithUndo() {
        installManifestProviders()
        serveBinds(MediaService2::class.java)
        app.daoSession.replaceCatalogue(radios, emptyList())
        val user = app.createUserContent()
        // R1 is favorited and then R2, which the newest-first list shows as R2, R1; R3 is the only
        // recent, so R4 and R5 are left for the recommendations.
        user.toggleFavorite(radios[0])
        user.toggleFavorite(radios[1])
        user.addRecent(radios[2])

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = host.get()
        val screen = FavoritesRecentsFragment()
        // commitNow creates the fragment's view before the lookups below, which need requireView.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        val favorites = screen.list(R.id.favorites_list)
        val recents = screen.list(R.id.recents_list)
        val recommended = screen.list(R.id.recommended_list)

        // Favorites last added first; the recommended stations are the top ones the user has in neither.
        awaitMain { favorites.titles() == listOf("R2", "R1") && recents.titles() == listOf("R3") &&
            recommended.titles() == listOf("R4", "R5") }

        favorites.row("R1").performClick()
        // A ViewModelProvider scoped to the activity returns the same model the fragment posted
        // to; value holds only the latest action.
        val action = ViewModelProvider(activity).get(MainActivityViewModel::class.java).userActions.value
        assertEquals(MainActivityViewModel.UserAction.ClickedItem(radios[0], "FAVORITES"), action)

        // The list rows carry the favorite button.
        activity.findViewById<View>(R.id.ib_listing_type_list).performClick()
        awaitMain { favorites.children.any { it.findViewById<View>(R.id.ib_icon_fav) != null } }

        favorites.row("R2").findViewById<View>(R.id.ib_icon_fav).performClick()
        // Removing R2 takes it out of the stored favorites at once, and the snackbar's action is
        // the Undo.
        awaitMain { favorites.titles() == listOf("R1") && activity.findViewById<Button>(MaterialR.id.snackbar_action) != null }
        assertEquals(listOf(radios[0]), user.getFavorites().map { it.selectable })

        activity.findViewById<Button>(MaterialR.id.snackbar_action).performClick()
        // Undo puts R2 back in front, the order from before the removal.
        awaitMain { favorites.titles() == listOf("R2", "R1") }

        // Nothing is left in front for the tests that follow: the process lifecycle reports the app
        // stopped after its delay.
        host.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
