/*
 * Shows the recently played items as a list of playables. After the layout is inflated,
 * onViewCreated finds the views, binds the adapter and then observes three LiveData streams from a
 * view model shared with the parent fragment. The recents stream drives render, which switches
 * between loading, empty and filled states. Player state updates mark the playing item, and
 * generic events either reapply the grid or list setting or reload the recents.
 */
package com.tordato.countryradios.screens.favoritesrecents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.base.ui.SnackbarUtils
import com.tordato.countryradios.screens.common.UiGenericEvent
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import kotlinx.coroutines.launch

class RecentsFragment : Fragment() {

    var adapter: HomeTabItemAdapter? = null

    private val activityViewModel: MainActivityViewModel by activityViewModels()
    
    /**
     * Scoped to the parent fragment, so sibling fragments under the same parent share this
     * instance. requireParentFragment throws if this fragment is not nested in another fragment.
     */
    private val viewModel: FavoritesRecentsViewModel by viewModels({ requireParentFragment() })

    var analyticsManager: AnalyticsManager2? = null

    /**
     * Last known player state, cached so that render can mark the playing item again after it
     * replaces the adapter's items.
     */
    var currentPlayable: MediaServiceMediaId? = null

    var isPlaying: Boolean = false

    var listTitle: TextView? = null

    var resultsShortList: RecyclerView? = null
    
    var emptyMessage: TextView? = null
    
    var pbLoading: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cr_fragment_playables_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listTitle = view.findViewById(R.id.listTitle)
        resultsShortList = view.findViewById(R.id.resultsShortList)
        emptyMessage = view.findViewById(R.id.emptyMessage)
        pbLoading = view.findViewById(R.id.pbLoading)

        analyticsManager = MyApplication.getInstance().analyticsManager

        listTitle!!.text = getString(R.string.TRANS_HOME_HEADER_RECENTS)

        // Must run before the observers below, because each of them dereferences adapter with !!.
        initRecyclerView()
        
        viewModel.recents.observe(viewLifecycleOwner) { render(it) }

        viewModel.playerState.observe(viewLifecycleOwner) { state ->
            this.isPlaying = state.isPlaying
            this.currentPlayable = state.currentPlayable
            // Only the highlight changes here; the list contents stay as they are.
            adapter!!.updateSelected(isPlaying, currentPlayable)
        }

        viewModel.genericEvent.observe(viewLifecycleOwner) { event ->
            when (event) {
                is UiGenericEvent.ListPresentationTypeChanged -> listFormatChanged()
                is UiGenericEvent.UserSelectableChanged -> {
                    // The set of selectable items changed elsewhere, so the recents are fetched
                    // again, and the result comes back through the recents observer.
                    viewModel.reloadRecents()
                }
            }
        }

        maskFullStoryElements()
    }

    private fun initRecyclerView() {
        val context = requireContext()
        adapter = PlayableAdapters.bindHomeTabItemAdapter(context, resultsShortList!!)
        adapter!!.setOnItemActionListener(object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
            override fun onItemClicked(playable: UserSelectable) {
                activityViewModel.userClickedItem(playable, "RECENTS")
            }

            override fun onFavoriteClicked(selectable: UserSelectable) {
                // Launched in the fragment's lifecycle scope, not the view's, so the view may
                // already be gone when toggleFavorite returns.
                lifecycleScope.launch {
                    val isFavorite = viewModel.toggleFavorite(selectable)
                    // toggleFavorite returns the new favorite state. For example, removing a
                    // favorite returns false and shows the undo snackbar. Undo calls this method
                    // again, which returns true, so no second snackbar appears.
                    if (!isFavorite) {
                        val rootView = view ?: return@launch
                        // Undo toggles the favorite back
                        SnackbarUtils.showAction(rootView, getString(R.string.TRANS_FAVORITE_DELETED), 10000, getString(R.string.TRANS_FAVORITE_DELETED_UNDO), { onFavoriteClicked(selectable) })
                    }
                }
            }

            override fun onItemLongClicked() {}
        })

        // Applies the stored grid or list preference once, when the adapter is first bound.
        listFormatChanged()
    }

    private fun listFormatChanged() {
        // Reads the preference with a default of true, so grid mode is used when nothing is
        // stored.
        val isGridMode = PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)
        adapter!!.setGridModeEnabled(isGridMode)
        adapter!!.refreshLayoutForNativeAds(requireContext())
    }

    private fun render(state: AppAsyncRequest<List<UserSelectable>>) {
        val context = requireContext()
        when (state) {
            is AppAsyncRequest.Loading -> {
                emptyMessage!!.visibility = View.GONE
                pbLoading!!.visibility = View.VISIBLE
            }
            is AppAsyncRequest.Success -> {
                // A successful but empty result shows the empty message instead of a blank list.
                emptyMessage!!.visibility = if (state.data.isNotEmpty()) View.GONE else View.VISIBLE
                pbLoading!!.visibility = View.GONE
                adapter!!.setItems(context, state.data)
                // The selection is reapplied because setItems replaces the rows that carried the
                // previous highlight.
                adapter!!.updateSelected(isPlaying, currentPlayable)
            }
            is AppAsyncRequest.Failed -> {
                emptyMessage!!.visibility = View.VISIBLE
                pbLoading!!.visibility = View.GONE
                // A failure clears any items shown earlier and falls back to the empty message.
                adapter!!.setItems(context, emptyList())
                adapter!!.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    private fun maskFullStoryElements() {
        // Only the title and the empty message are passed to FSWrapper.unmask.
        FSWrapper.unmask(listTitle!!)
        FSWrapper.unmask(emptyMessage!!)
    }
}
