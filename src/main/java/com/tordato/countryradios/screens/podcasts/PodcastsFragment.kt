/*
 * Shows the podcast list for the podcasts tab using the shared playables layout. A fragment-scoped
 * view model, built by its Factory over PodcastsRepository, publishes a load state. onViewCreated
 * observes that state for as long as the view lives and uses it to toggle the spinner and the
 * empty message and to refill the list adapter. The adapter is bound with the activity-scoped view
 * model, which receives the taps.
 */
package com.tordato.countryradios.screens.podcasts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView

import com.garlano.ituner.repositories.PodcastsRepository
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.main.MainActivityViewModel
import com.tordato.countryradios.screens.podcasts.PodcastsListViewModel.GetPodcastsState

/**
 * The podcasts tab: the podcasts of the default country; a tap opens the podcast's episodes.
 */
class PodcastsFragment : Fragment() {

    private val activityViewModel: MainActivityViewModel by activityViewModels()
    /**
     * Lives as long as this fragment, across configuration changes; the Factory is how the view
     * model gets its repository.
     */
    private val viewModel: PodcastsListViewModel by viewModels { PodcastsListViewModel.Factory(PodcastsRepository) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.cr_fragment_playables_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.listTitle).setText(R.string.TRANS_TAB_PODCASTS)
        val pbLoading = view.findViewById<View>(R.id.pbLoading)
        val emptyMessage = view.findViewById<View>(R.id.emptyMessage)

        val adapter = PlayableAdapters.bindPlayablesList(requireContext(), view.findViewById<RecyclerView>(R.id.resultsShortList), activityViewModel)

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and restart with
        // the current state when a new view is made.
        viewModel.podcasts.observe(viewLifecycleOwner) { state ->
            pbLoading.visibility = if (state is GetPodcastsState.Loading) View.VISIBLE else View.GONE
            // Any state other than Success yields an empty list, so the adapter is cleared rather
            // than left showing rows from an earlier state.
            val podcasts = (state as? GetPodcastsState.Success)?.data.orEmpty()
            // The empty message appears only once loading has ended: while Loading the list is
            // empty too, but the message stays hidden and only the spinner shows.
            emptyMessage.visibility = if (state !is GetPodcastsState.Loading && podcasts.isEmpty()) View.VISIBLE else View.GONE
            adapter.setItems(requireContext(), podcasts)
        }
    }
}
