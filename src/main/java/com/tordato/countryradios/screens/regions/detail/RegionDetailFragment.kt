/*
 * Shows the radio stations of one region as a list or grid and highlights the station the media
 * service is playing. onViewCreated reads the region id and name from the navigation arguments,
 * then builds the analytics page, media browser connection, toolbar and recycler view, and asks
 * the view model to load. An observer switches between the loading, list and empty views. onStart
 * and onStop pair up the media connection, the broadcast receiver and the purchase listener. The
 * nested listeners hold the fragment weakly and push the playing flag and current media id into
 * the adapter.
 */
package com.tordato.countryradios.screens.regions.detail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.Navigation

import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.android.getWeak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrFragmentRegionDetailBinding
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.common.listingtype.ListingTypeMenuController
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter

import java.lang.ref.WeakReference

/**
 * Its view state lives in nullable fields that are filled in onViewCreated, so every later use of
 * them goes through a null check.
 */
class RegionDetailFragment : Fragment() {

    /**
     * The factory lambda runs on first access to viewModel, and that access also creates
     * analyticsManager. The view model gets its own RecentFavoritesUseCase instance, separate from
     * favoritesUseCase below.
     */
    val viewModel: RegionDetailViewModel by viewModels {
        RegionDetailViewModel.Factory(
            CountryContentRepository(GetLastLocationAny),
            RecentFavoritesUseCase(UserContentRepository(), PodcastsRepository, analyticsManager)
        )
    }

    /**
     * Created lazily and first touched in onStart, when the purchase listener is added.
     */
    private val billingModule: BillingModule by lazy { createBillingModule() }
    private val analyticsManager by lazy { createAnalyticsManager() }
    /**
     * Used only for the favorite toggles coming from the list items.
     */
    private val favoritesUseCase by lazy {
        RecentFavoritesUseCase(
            UserContentRepository(),
            PodcastsRepository,
            analyticsManager,
        )
    }
    var binding by viewBinding<CrFragmentRegionDetailBinding>()

    // The app's billing module, whose purchases reload the list, and an analytics manager of the screen's own.
    private fun createBillingModule() = MyApplication.instance.billingModule
    private fun createAnalyticsManager() = CountryRadiosApplication.instance.createAnalyticsManager()

    /**
     * Null until initRecyclerView runs and again after the view is destroyed. Listener callbacks
     * that arrive then do nothing.
     */
    private var adapter: HomeTabItemAdapter? = null
    /**
     * Created in initToolbar, so updateListUI has to run after initToolbar for the menu state to
     * be applied.
     */
    private var listingTypeMenuController: ListingTypeMenuController? = null
    private var mediaBrowserConnection: MyMediaBrowserConnection? = null
    /**
     * currentPlayable and isPlaying are cached separately because each DataListener callback
     * changes only one of them but updateSelected needs both.
     */
    private var currentPlayable: MediaServiceMediaId? = null
    private var isPlaying = false
    private var fsPage: FSWrapperPage? = null
    /**
     * Stays null when there are no arguments. reloadListItems then loads nothing and the page
     * properties are left empty.
     */
    private var regionId: Long? = null
    private var regionName: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentRegionDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The arguments are read before initToolbar because the toolbar title comes from
        // regionName.
        arguments?.let { args ->
            RegionDetailFragmentArgs.fromBundle(args).apply {
                regionId = argRegionId
                regionName = argRegionName
            }
        }

        // The lambda reads regionId and regionName when it is invoked. It adds the two properties
        // only if both are non-null, never just one of them.
        fsPage = FSWrapper.page("Local Region") { properties ->
            val currentRegionId = regionId
            val currentRegionName = regionName
            if (currentRegionId != null && currentRegionName != null) {
                properties["regionId"] = currentRegionId
                properties["regionName"] = currentRegionName
            }
        }

        // The listeners get weak references, so the connection does not keep the fragment
        // reachable through them.
        mediaBrowserConnection = MyMediaBrowserConnection(
            view.context.applicationContext,
            MediaService2::class.java
        ).apply {
            connectionListener = ConnectionListener(this@RegionDetailFragment.getWeak())
            addMediaControllerListener(DataListener(this@RegionDetailFragment.getWeak()))
        }

        // The order matters here: the toolbar creates the menu controller and initRecyclerView
        // creates the adapter before updateListUI applies the saved mode. The observer is
        // registered before the load is requested.
        initToolbar(view)
        initRecyclerView()
        updateListUI(isGridModeEnabled())
        observeViewModel()
        reloadListItems()

        analyticsManager.viewedRegionDetail()
        maskFullStoryElements()
    }

    override fun onStart() {
        super.onStart()
        // Every onStart connects and every onStop disconnects, so highlight updates arrive only
        // while the fragment is started.
        mediaBrowserConnection?.connect()
        // These two actions are the only ones eventsReceiver handles.
        EventsHelper.registerReceiver(
            requireContext(),
            eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"
        )
        // Removed again in onStop, so purchases reload the list only while the screen is started.
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()
        // Page timing follows resume and pause, not start and stop.
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()
        billingModule.removePurchaseListener(purchaseListener)
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
        mediaBrowserConnection?.disconnect()
    }

    private fun isGridModeEnabled(): Boolean {
        // The stored listing type is read on each call. The when has no else, so LIST and GRID
        // cover every ListingType value.
        val listingType = GetListingTypeUseCase(requireActivity().application)
        return when(listingType) {
            ListingType.LIST -> false
            ListingType.GRID -> true
        }
    }

    fun initToolbar(view: View) {
        // The navigation icon and a click anywhere on the toolbar both navigate up.
        val navigateBack = { Navigation.findNavController(view).navigateUp() }

        with(binding.toolbar) {
            setNavigationIcon(R.drawable.cr_grid_action_back)
            setNavigationOnClickListener { navigateBack() }
            setOnClickListener { navigateBack() }
            inflateMenu(R.menu.cr_menu_region_detail)

            title = regionName
            menu.run {
                findItem(R.id.action_search).setOnMenuItemClickListener {
                    Navigation.findNavController(view).navigate(R.id.action_to_searchFragment)
                    true
                }
                // The change listener updates the adapter and saves the choice. It does not call
                // updateState on the controller itself.
                listingTypeMenuController = ListingTypeMenuController(
                    useListAction = findItem(R.id.action_listing_type_list),
                    useGridAction = findItem(R.id.action_listing_type_grid)
                ).apply {
                    setChangedListener { isGridEnabled ->
                        adapter?.setGridModeEnabled(isGridEnabled)
                        saveListingType(isGridEnabled)
                    }
                }
            }
            visibility = View.VISIBLE
        }
    }

    private fun initRecyclerView() {
        // When the view is destroyed, the adapter is released and the field is cleared, so later
        // media callbacks skip it.
        adapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), binding.rvRadiosList).apply {
            this@RegionDetailFragment.observeOnDestroyView {
                this@RegionDetailFragment.adapter?.onDestroy()
                this@RegionDetailFragment.adapter = null
            }
            setOnItemActionListener(object : HomeTabItemAdapter.OnItemActionListener<Radio> {
                override fun onItemClicked(radio: Radio) {
                    sendAnalyticsFirstSessionClick(radio)
                    mediaBrowserConnection?.mediaController?.run {
                        // The extras carry a statistics tag built from the region id; for example,
                        // regionId 42 gives "RADIOLIST:42".
                        transportControls?.playFromMediaId(
                            radio.mediaID,
                            Bundle(1).apply { putString("tordato.STATISTICS", "RADIOLIST:$regionId") }
                        )
                        // Runs only when a media controller exists, meaning only after the
                        // connection has delivered one.
                        ClickedPlayUseCase(true)
                    }
                }

                override fun onFavoriteClicked(radio: Radio) {
                    // The goal event is sent only when toggleFavoriteSync returns true.
                    if (favoritesUseCase.toggleFavoriteSync(radio)) {
                        CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
                    }
                }

                override fun onItemLongClicked() {
                }
            })
        }
        binding.rvRadiosList.setHasFixedSize(false)
    }

    private fun observeViewModel() {
        val context = requireContext()

        // Loading shows only the spinner. Success shows the list and sets its items. Failed shows
        // only the empty message. The hidden message uses INVISIBLE so it keeps its layout space,
        // while the hidden list uses GONE.
        viewModel.detailRequest.observe(viewLifecycleOwner) { request ->
            when (request) {
                is AppAsyncRequest.Loading -> {
                    binding.pbLoading.visibility = View.VISIBLE
                    binding.rvRadiosList.visibility = View.GONE
                    binding.tvEmptyMessage.visibility = View.INVISIBLE
                }
                is AppAsyncRequest.Success -> {
                    binding.tvEmptyMessage.visibility = View.INVISIBLE
                    binding.pbLoading.visibility = View.INVISIBLE
                    binding.rvRadiosList.visibility = View.VISIBLE
                    // The context captured when the observer was registered is the one passed
                    // here.
                    adapter?.setItems(context, request.data)
                }
                is AppAsyncRequest.Failed -> {
                    binding.pbLoading.visibility = View.INVISIBLE
                    binding.rvRadiosList.visibility = View.GONE
                    binding.tvEmptyMessage.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Used at setup. listPresentationTypeChanged does the same two steps and also refreshes the
     * native ad layout.
     */
    private fun updateListUI(isGridEnabled: Boolean) {
        listingTypeMenuController?.updateState(isGridEnabled)
        adapter?.setGridModeEnabled(isGridEnabled)
    }

    private fun saveListingType(isGridModeEnabled: Boolean) {
        // Saves the mode through the use case, which also gets the analytics manager.
        ChangeListingTypeUseCase(requireActivity().application, analyticsManager).invoke(isGridModeEnabled)
    }

    private fun listPresentationTypeChanged(isGridModeEnabled: Boolean) {
        listingTypeMenuController?.updateState(isGridModeEnabled)
        adapter?.setGridModeEnabled(isGridModeEnabled)
        adapter?.refreshLayoutForNativeAds(requireContext())
    }

    fun reloadListItems() {
        // Reload
        regionId?.let {
            viewModel.loadDetail(it)
        }
    }

    /**
     * The event fires only while sessionsCount is 0 or 1 and the first click has not yet been
     * recorded. disableFirstClick runs before the event is sent, so later clicks skip it.
     */
    private fun sendAnalyticsFirstSessionClick(playable: UserSelectable) {
        // Check if first click in first session in regions
        val appUsageTrackerModule = MyApplication.instance.appUsageTrackerModule
        if (appUsageTrackerModule.sessionsCount <= 1) {
            if (!appUsageTrackerModule.hasExecutedFirstClick()) {
                appUsageTrackerModule.disableFirstClick()
                analyticsManager.firstSessionFirstClickInRegions()
            }
        }
    }

    private fun maskFullStoryElements() {
        // Unmasks the toolbar so the FullStory session shows its contents.
        FSWrapper.unmask(binding.toolbar)
    }

    /**
     * EVENTS
     */

    private val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(sku: AppSkuPrice, isProduct: Boolean) {
            // The reload is posted to the main looper, so it runs on the main thread whatever
            // thread reports the purchase.
            Handler(Looper.getMainLooper()).post { reloadListItems() }
        }
    }

    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // In grid mode this event leaves the items untouched. Only list mode redraws
                    // all views.
                    if (!isGridModeEnabled()) {
                        adapter?.updateAllViews()
                    }
                }
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> {
                    // Re-reads the saved type rather than trusting anything in the intent.
                    listPresentationTypeChanged(isGridModeEnabled())
                }
            }
        }
    }

    /**
     * INNER CLASSES
     */

    class ConnectionListener(val owner: WeakReference<*>) : MyMediaBrowserConnection.ConnectionListener {
        /**
         * Reads the controller's current playback state and metadata once on connect, so the
         * highlight is right before any change events arrive. mediaController is dereferenced with
         * !!.
         */
        override fun onConnected(mediaController: MediaControllerCompat?) {
            owner.get()?.also { fragment ->
                fragment as RegionDetailFragment
                val playbackState = mediaController!!.playbackState
                fragment.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(playbackState)
                val playable = MediaMetadataUtils.fromMetadataToId(mediaController.metadata)
                fragment.currentPlayable = playable
                fragment.adapter?.updateSelected(fragment.isPlaying, playable)
            }
        }

        /**
         * Clears both cached values and removes the highlight from every item.
         */
        override fun onDisconnected() {
            owner.get()?.also { fragment ->
                fragment as RegionDetailFragment
                fragment.isPlaying = false
                fragment.currentPlayable = null
                fragment.adapter?.updateSelected(false, null)
            }
        }
    }

    class DataListener(val owner: WeakReference<*>) : MyMediaBrowserConnection.DataListener {
        /**
         * Updates only the media id and reuses the cached playing flag.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            owner.get()?.also { fragment ->
                fragment as RegionDetailFragment
                fragment.currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
                fragment.adapter?.updateSelected(fragment.isPlaying, fragment.currentPlayable)
            }
        }

        /**
         * Updates only the playing flag; loading counts as playing. The cached media id is reused.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            owner.get()?.also { fragment ->
                fragment as RegionDetailFragment
                fragment.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
                fragment.adapter?.updateSelected(fragment.isPlaying, fragment.currentPlayable)
            }
        }
    }
}
