/*
 * Shows a list screen whose view model reloads its data on each start and highlights the item
 * matching what the media service is playing. The fragment connects to the media service between
 * onStart and onStop. The connection and controller listeners copy the playing flag and current
 * media id into two fields, and each change is forwarded to the view model through
 * updateSelectedItem. Two app broadcasts, also registered only while started, trigger view-model
 * refreshes. The view's dynamic header wires search and the grid/list toggle, and a FullStory page
 * is started and ended with resume and pause.
 */
package com.tordato.countryradios.screens.favoritesrecents

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels

import com.garlano.android.getWeak
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.databinding.CrFragmentFavoritesRecentsBinding
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.main.MainActivityViewModel

import java.lang.ref.WeakReference

class FavoritesRecentsFragment : Fragment() {

    lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    private lateinit var analyticsManager: AnalyticsManager2

    /**
     * Mirrors of the media controller state; they are only sent to the view model together,
     * through updateSelectedItem.
     */
    private var currentPlayable: MediaServiceMediaId? = null
    private var isPlaying = false

    /**
     * Null outside the onCreateView to onDestroyView window, so code reaching it with !! must run
     * while the view exists.
     */
    private var binding: CrFragmentFavoritesRecentsBinding? = null

    private val viewModel: FavoritesRecentsViewModel by viewModels()
    private val activityViewModel: MainActivityViewModel by activityViewModels()

    /* fullstory */
    private var fsPage: FSWrapperPage? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return CrFragmentFavoritesRecentsBinding.inflate(inflater, container, false)
            .also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // A new page is created each time the view is rebuilt; onResume and onPause drive its
        // started and ended calls.
        fsPage = FSWrapper.page("Favorites (menu tab)")

        analyticsManager = MyApplication.instance.analyticsManager
        // Both listeners hold the fragment weakly, so a callback arriving after the fragment is
        // collected finds a null owner and does nothing.
        mediaBrowserConnection =
            MyMediaBrowserConnection(requireContext(), MediaService2::class.java)
                .apply { setConnectionListener(ConnectionListener(this@FavoritesRecentsFragment.getWeak())) }
        mediaBrowserConnection.addMediaControllerListener(DataListener(this@FavoritesRecentsFragment.getWeak()))

        initTopButtons()

        maskFullStoryElements()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()

        // The view model reloads before the connection is opened, so player-state updates from the
        // connection apply to freshly loaded data.
        viewModel.reloadAllData()
        // Paired with disconnect in onStop; the connection object itself is created once per view
        // in onViewCreated.
        mediaBrowserConnection.connect()


        // Registered here and unregistered in onStop, so broadcasts are only handled while the
        // fragment is started.
        EventsHelper.registerReceiver(
            requireContext(), eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"
        )
    }

    override fun onResume() {
        super.onResume()
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection.disconnect()
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
    }


    private fun maskFullStoryElements() {
        binding?.let {
            FSWrapper.unmask(it.dynamicHeader)
        }
    }

    /**
     * Uses binding!!, so it must run after onCreateView and before onDestroyView; onViewCreated
     * calls it.
     */
    fun initTopButtons(): MainActivityDynamicHeader {
        return with(binding!!.dynamicHeader) {
            this.setOnSearchClickListener { activityViewModel.userClickedSearchBar() }

            // Each toggle press passes the grid flag to the use case, which is given the
            // application and analytics manager.
            val changeListingTypeUC = ChangeListingTypeUseCase(requireActivity().application, analyticsManager)
            this.listingType.setOnListTypeSelected { isGrid ->
                changeListingTypeUC.invoke(isGrid)
            }

            // The when lists every ListingType, so adding a value will not compile until it is
            // mapped here.
            val useGrid = when (GetListingTypeUseCase.invoke(requireActivity().application)) {
                ListingType.GRID -> true
                ListingType.LIST -> false
            }

            this.listingType.setListType(useGrid, false)

            this
        }
    }


    /**
     * Sends the current flag and media id, which may be false and null after a disconnect.
     */
    fun updateSelectedItem() {
        viewModel.playerStateChanged(isPlaying, currentPlayable)
    }

    /**
     * Fetches the current playing station (if any).
     */
    class ConnectionListener(val owner: WeakReference<FavoritesRecentsFragment>) :
        MyMediaBrowserConnection.ConnectionListener {
        /**
         * Reads a snapshot of the controller's state on connect, so the selection is right even
         * before any change callback arrives.
         */
        override fun onConnected(mediaController: MediaControllerCompat) {
            owner.get()?.apply {
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(mediaController.playbackState)
                currentPlayable = MediaMetadataUtils.fromMetadataToId(mediaController.metadata)
                updateSelectedItem()
            }
        }

        /**
         * Clearing both fields and pushing them leaves the view model with no playing item.
         */
        override fun onDisconnected() {
            owner.get()?.apply {
                isPlaying = false
                currentPlayable = null
                updateSelectedItem()
            }
        }
    }

    class DataListener(val owner: WeakReference<FavoritesRecentsFragment>) :
        MyMediaBrowserConnection.DataListener {
        /**
         * Only the media id is refreshed here; the playing flag keeps its last value.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.apply {
                currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
                updateSelectedItem()
            }
        }

        /**
         * The state argument is not used; the flag is re-read from the connection's controller,
         * and nothing is updated while that controller is null.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.apply {
                mediaBrowserConnection.mediaController?.let { mediaController ->
                    isPlaying = PlaybackStateUtils.isLoadingOrPlaying(mediaController.playbackState)
                    updateSelectedItem()
                }
            }
        }
    }

    /**
     * Any other action, or a null intent, falls through the when without effect.
     */
    private val eventsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> viewModel.userSelectableChanged()
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> viewModel.listPresentationTypeChanged()
            }
        }
    }

    companion object {}
}
