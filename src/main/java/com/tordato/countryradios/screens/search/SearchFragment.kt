/*
 * Runs a live search as the query is typed. The repository and the favourites use case are created
 * lazily on first use and share one user-content object. Each text change cancels the previous
 * search job and starts a new IO query in the view's lifecycle scope, so only the latest query's
 * results reach the adapter. Item taps go to the activity view model, and favourite taps toggle
 * the item through the use case.
 */
package com.tordato.countryradios.screens.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.databinding.CrFragmentSearchBinding
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.main.MainActivityViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The search: the catalogue's stations and podcasts whose names hold the query, as it is typed.
 */
class SearchFragment : Fragment() {

    private val activityViewModel: MainActivityViewModel by activityViewModels()
    /**
     * A single user-content instance is shared by the repository and the favourites use case
     * below.
     */
    private val userContent by lazy { CountryRadiosApplication.instance.createUserContent() }
    private val repository by lazy { AppContentRepository(CountryContentRepository(GetLastLocationAny), userContent) }
    private val favoritesUseCase by lazy {
        RecentFavoritesUseCase(userContent, PodcastsRepository, CountryRadiosApplication.instance.createAnalyticsManager())
    }
    /**
     * The only in-flight search; it is cancelled before the next one starts, so an older, slower
     * query cannot overwrite newer results.
     */
    private var searchJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        CrFragmentSearchBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = CrFragmentSearchBinding.bind(view)
        val adapter = PlayableAdapters.bindSearchAdapter(requireContext(), binding.searchResults)
        // Read once per view; a later change to the listing type takes effect only when the view
        // is recreated.
        adapter.isGridModeEnabled = GetListingTypeUseCase(requireActivity().application) == ListingType.GRID
        adapter.onItemActionListener = object : SearchAdapter.OnItemActionListener {
            override fun onItemClicked(position: Int, contentIndex: Int, selectable: UserSelectable) =
                activityViewModel.userClickedItem(selectable, null)

            override fun onFavoriteClicked(selectable: UserSelectable) {
                // The goal event fires only when toggleFavoriteSync returns true.
                if (favoritesUseCase.toggleFavoriteSync(selectable)) {
                    CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
                }
            }
        }

        binding.searchQuery.doAfterTextChanged { text ->
            val query = text?.toString().orEmpty().trim()
            searchJob?.cancel()
            // If cancelled while the query is running, the coroutine ends when withContext
            // returns, so the stale results are never shown.
            searchJob = viewLifecycleOwner.lifecycleScope.launch {
                val results = withContext(Dispatchers.IO) { repository.search(query) }
                // An empty query never shows the empty message: "" with 0 results leaves it GONE,
                // while "zzz" with 0 results makes it VISIBLE.
                binding.emptyMessage.visibility = if (query.isNotEmpty() && results.isEmpty()) View.VISIBLE else View.GONE
                adapter.setItems(requireContext(), results)
            }
        }
    }
}
