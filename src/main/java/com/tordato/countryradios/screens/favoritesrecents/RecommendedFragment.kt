/*
 * Shows the recommended playables list inside a parent fragment. It shares
 * FavoritesRecentsViewModel with that parent and MainActivityViewModel with the activity.
 * onViewCreated binds the views and builds the adapter, then observes three streams: the
 * recommended list (drawn by render), player state (cached and pushed to the adapter's selection)
 * and generic events (layout refreshes). The cached player state is applied again after each list
 * replacement so new rows keep their highlight. Item clicks go to the activity view model;
 * favorite toggles go to the shared one, with an undo snackbar when a favorite is removed.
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
import com.tordato.countryradios.base.ui.SnackbarUtils
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.screens.common.UiGenericEvent
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import kotlinx.coroutines.launch

class RecommendedFragment : Fragment() {

    private val activityViewModel: MainActivityViewModel by activityViewModels()
    /**
     * The owner is the parent fragment, so this fragment must be added as a child fragment, or
     * requireParentFragment throws when the view model is first accessed.
     */
    private val viewModel: FavoritesRecentsViewModel by viewModels(ownerProducer = { requireParentFragment() })

    private lateinit var listTitle: TextView
    private lateinit var resultsShortList: RecyclerView
    private lateinit var emptyMessage: TextView
    private lateinit var pbLoading: ProgressBar

    private lateinit var adapter: HomeTabItemAdapter
    private var analyticsManager: AnalyticsManager2? = null
    /**
     * Last player state seen, kept so render can apply it again after setItems. Until the first
     * state arrives it is not playing with no current item.
     */
    private var isPlaying: Boolean = false
    private var currentPlayable: MediaServiceMediaId? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cr_fragment_playables_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listTitle = view.findViewById(R.id.listTitle)
        resultsShortList = view.findViewById(R.id.resultsShortList)
        emptyMessage = view.findViewById(R.id.emptyMessage)
        pbLoading = view.findViewById(R.id.pbLoading)

        analyticsManager = MyApplication.getInstance().analyticsManager

        listTitle.text = getString(R.string.TRANS_HOME_HEADER_RECOMMENDED)

        // Must run before the observers below are registered, since they all use the lateinit
        // adapter.
        initRecyclerView()

        viewModel.recommended.observe(viewLifecycleOwner) { render(it) }

        viewModel.playerState.observe(viewLifecycleOwner) { state ->
            isPlaying = state.isPlaying
            currentPlayable = state.currentPlayable
            adapter.updateSelected(isPlaying, currentPlayable)
        }

        viewModel.genericEvent.observe(viewLifecycleOwner) { event ->
            if (event is UiGenericEvent.ListPresentationTypeChanged) {
                listFormatChanged()
            } else if (event is UiGenericEvent.UserSelectableChanged) {
                // Rows are redrawn on a selection change only when the grid preference is false.
                // An unset preference counts as grid, so nothing is redrawn.
                if (!PreferencesHelpers.getBooleanSetting(
                        context, R.string.pref_key_best_list_is_grid, true
                    )
                ) {
                    adapter.updateAllViews()
                }
            }
        }

        maskFullStoryElements()
    }

    private fun initRecyclerView() {
        val context = requireContext()
        adapter = PlayableAdapters.bindHomeTabItemAdapter(context, resultsShortList)
        adapter.setOnItemActionListener(object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
            override fun onItemClicked(userSelectable: UserSelectable) {
                activityViewModel.userClickedItem(userSelectable, null)
            }

            override fun onItemLongClicked() {}

            override fun onFavoriteClicked(userSelectable: UserSelectable) {
                // The coroutine follows the fragment's lifecycle, not the view's, so the view may
                // be gone when the toggle returns. The null check then skips the snackbar.
                lifecycleScope.launch {
                    val isFavorite = viewModel.toggleFavorite(userSelectable)
                    val view = view ?: return@launch
                    // Only a removal shows the snackbar. Undo calls this handler again, which
                    // toggles the favorite back on, and that result is true, so no second snackbar
                    // appears.
                    if (!isFavorite) {
                        val message = getString(R.string.TRANS_FAVORITE_DELETED)
                        val undoMessage = getString(R.string.TRANS_FAVORITE_DELETED_UNDO)
                        // Undo toggles the favorite back on
                        SnackbarUtils.showAction(
                            view, message, 10000, undoMessage, { onFavoriteClicked(userSelectable) }
                        )
                    }
                }
            }
        })

        // Applies the stored grid or list preference once at setup, so the first layout matches it
        // before any change event arrives.
        listFormatChanged()
    }

    private fun listFormatChanged() {
        val isGridModeEnabled = PreferencesHelpers.getBooleanSetting(
            context, R.string.pref_key_best_list_is_grid, true
        )
        adapter.isGridModeEnabled = isGridModeEnabled
        adapter.refreshLayoutForNativeAds(requireContext())
    }

    private fun render(request: AppAsyncRequest<List<UserSelectable>>) {
        val context = requireContext()
        // On Loading, the current rows stay on screen under the spinner. On Success, the empty
        // message shows only for an empty list. On Failed, the rows are cleared and the empty
        // message shows. Any other request type changes nothing.
        if (request is AppAsyncRequest.Loading) {
            emptyMessage.visibility = View.GONE
            pbLoading.visibility = View.VISIBLE
        } else if (request is AppAsyncRequest.Success) {
            emptyMessage.visibility = if (request.data.isNotEmpty()) View.GONE else View.VISIBLE
            pbLoading.visibility = View.GONE
            adapter.setItems(context, request.data)
            adapter.updateSelected(isPlaying, currentPlayable)
        } else if (request is AppAsyncRequest.Failed) {
            emptyMessage.visibility = View.VISIBLE
            pbLoading.visibility = View.GONE
            adapter.setItems(context, emptyList())
            adapter.updateSelected(isPlaying, currentPlayable)
        }
    }

    private fun maskFullStoryElements() {
        // Only the title and the empty message go to FSWrapper.unmask; the list rows are not
        // passed.
        FSWrapper.unmask(listTitle)
        FSWrapper.unmask(emptyMessage)
    }
}
