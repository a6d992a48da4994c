/*
 * Shows the user's favorites list inside a parent fragment that owns the shared
 * FavoritesRecentsViewModel, while MainActivityViewModel handles item clicks for playback.
 * onViewCreated binds the views, builds the adapter, then subscribes to three LiveData streams:
 * favorites results go to render, player state updates the highlighted row, and generic events
 * either reapply the grid preference or reload the favorites. Player state is cached in fields so
 * a later reload can highlight the playing item again. Favorite toggles run in a coroutine and,
 * when an item is removed, offer an undo that toggles it back.
 */
package com.tordato.countryradios.screens.favoritesrecents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.base.ui.SnackbarUtils
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.screens.common.UiGenericEvent
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel

import kotlinx.coroutines.launch

class FavoritesFragment : Fragment() {

    // 1. View models: activity-scoped and parent-fragment-scoped
    val activityViewModel: MainActivityViewModel by activityViewModels()
    /**
     * Scoped to the parent fragment, so this fragment shares state with the parent's other
     * children; requireParentFragment throws if this fragment is not nested in another fragment.
     */
    val viewModel: FavoritesRecentsViewModel by viewModels(ownerProducer = { requireParentFragment() })

    // Analytics manager
    lateinit var analyticsManager: AnalyticsManager2

    // 2. UI Views
    lateinit var listTitle: TextView
    lateinit var editFavorites: Button
    lateinit var emptyMessage: TextView
    lateinit var pbLoading: ProgressBar

    // 3. List and Adapters Views
    lateinit var adapter: HomeTabItemAdapter
    lateinit var resultsShortList: RecyclerView

    // 4. Player state
    var isPlaying = false
    /**
     * Last known player state, kept here so render can reapply the highlight after the list items
     * are replaced.
     */
    var currentPlayable: MediaServiceMediaId? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.cr_fragment_playables_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analyticsManager = MyApplication.instance.analyticsManager

        // Bind Views
        listTitle = view.findViewById(R.id.listTitle)
        editFavorites = view.findViewById(R.id.editList)
        emptyMessage = view.findViewById(R.id.emptyMessage)
        pbLoading = view.findViewById(R.id.pbLoading)

        // Setup initial layout header
        listTitle.text = getString(R.string.TRANS_HOME_HEADER_FAVORITES)

        // Must run before the observers below are registered, because their callbacks use the
        // lateinit adapter.
        initRecyclerView()

        editFavorites.setOnClickListener {
            findNavController().navigate(FavoritesRecentsFragmentDirections.actionGlobalToReorderFavorites())
        }

        // Observe the view model's LiveData
        viewModel.favorites.observe(viewLifecycleOwner) { result ->
            render(result)
        }

        viewModel.playerState.observe(viewLifecycleOwner) { state ->
            isPlaying = state.isPlaying
            currentPlayable = state.currentPlayable
            adapter.updateSelected(isPlaying, currentPlayable)
        }

        viewModel.genericEvent.observe(viewLifecycleOwner) { event ->
            when (event) {
                is UiGenericEvent.ListPresentationTypeChanged -> listFormatChanged()
                is UiGenericEvent.UserSelectableChanged -> {
                    // A selectable item changed elsewhere, so the favorites are fetched again and
                    // the new result arrives through the favorites observer above.
                    viewModel.reloadFavorites()
                }
                else -> {}
            }
        }

        maskFullStoryElements()
    }

    private fun initRecyclerView() {
        resultsShortList = requireView().findViewById(R.id.resultsShortList)
        // The adapter is created and attached to the RecyclerView together, so the listeners set
        // below apply to the displayed list.
        adapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), resultsShortList)

        adapter.setOnItemActionListener(object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
            override fun onItemClicked(selectable: UserSelectable) {
                // Start playback of the selected item
                activityViewModel.userClickedItem(selectable, "FAVORITES")
            }

            override fun onFavoriteClicked(selectable: UserSelectable) {
                lifecycleScope.launch {
                    // toggleFavorite returns the item's new state, so false means the item was
                    // just removed from favorites.
                    val isFavorite = viewModel.toggleFavorite(selectable)

                    // Offer an undo after removing a favorite
                    view?.let { v ->
                        if (!isFavorite) { // Shown only when unfaved
                            // The undo action calls this same handler, which toggles the item back
                            // to favorite; that call returns true, so no second snackbar appears.
                            SnackbarUtils.showAction(
                                v,
                                getString(R.string.TRANS_FAVORITE_DELETED),
                                10000,
                                getString(R.string.TRANS_FAVORITE_DELETED_UNDO),
                                { onFavoriteClicked(selectable) }
                            )
                        }
                    }
                }
            }

            override fun onItemLongClicked() {
                findNavController().navigate(FavoritesRecentsFragmentDirections.actionGlobalToReorderFavorites())
            }
        })

        // Applies the stored grid or list layout once the adapter exists.
        listFormatChanged()
    }

    fun listFormatChanged() {
        // When the preference has never been set, the list starts in grid mode.
        val isGridMode = PreferencesHelpers.getBooleanSetting(
            context, R.string.pref_key_best_list_is_grid,
            true
        )
        adapter.setGridModeEnabled(isGridMode)
        adapter.refreshLayoutForNativeAds(requireContext())
    }

    fun render(result: AppAsyncRequest<List<UserSelectable>>) {
        val context = requireContext()
        when (result) {
            is AppAsyncRequest.Loading -> {
                editFavorites.visibility = View.GONE
                emptyMessage.visibility = View.GONE
                pbLoading.visibility = View.VISIBLE
            }

            is AppAsyncRequest.Success -> {
                // For example, an empty success list hides the edit button and shows the empty
                // message, while a list of three items shows the button and hides the message.
                editFavorites.visibility = if (result.data.isEmpty()) View.GONE else View.VISIBLE
                emptyMessage.visibility = if (result.data.isNotEmpty()) View.GONE else View.VISIBLE
                pbLoading.visibility = View.GONE
                adapter.setItems(context, result.data)
                // setItems replaces the rows, so the cached player state is applied again to
                // highlight the item that is playing.
                adapter.updateSelected(isPlaying, currentPlayable)
            }

            is AppAsyncRequest.Failed -> {
                editFavorites.visibility = View.GONE
                emptyMessage.visibility = View.VISIBLE
                pbLoading.visibility = View.GONE
                // A failure clears any earlier items, so the empty message never appears over a
                // stale list.
                adapter.setItems(context, emptyList())
                adapter.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    private fun maskFullStoryElements() {
        // Let FullStory record these views
        FSWrapper.unmask(listTitle)
        FSWrapper.unmask(editFavorites)
        FSWrapper.unmask(emptyMessage)
    }
}
