package com.tordato.countryradios.screens.stations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The stations and nationals tabs: the catalogue's stations in rank, or with argNationals only
 * those of no region.
 */
class StationsFragment : Fragment() {

    private val activityViewModel: MainActivityViewModel by activityViewModels()
    private val favoritesUseCase by lazy {
        val app = CountryRadiosApplication.instance
        RecentFavoritesUseCase(app.createUserContent(), PodcastsRepository, app.createAnalyticsManager())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.cr_fragment_playables_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val nationals = arguments?.getBoolean("argNationals") ?: false
        view.findViewById<TextView>(R.id.listTitle).setText(if (nationals) R.string.TRANS_TAB_NATIONALS else R.string.TRANS_TAB_STATIONS)

        val adapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), view.findViewById<RecyclerView>(R.id.resultsShortList))
        adapter.setGridModeEnabled(GetListingTypeUseCase(requireActivity().application) == ListingType.GRID)
        adapter.setOnItemActionListener(object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
            override fun onItemClicked(item: UserSelectable) = activityViewModel.userClickedItem(item, null)

            override fun onFavoriteClicked(item: UserSelectable) {
                if (favoritesUseCase.toggleFavoriteSync(item)) {
                    CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
                }
            }

            override fun onItemLongClicked() {}
        })

        viewLifecycleOwner.lifecycleScope.launch {
            val stations = withContext(Dispatchers.IO) {
                val repository = CountryContentRepository(GetLastLocationAny)
                if (nationals) repository.getNationalStations(-1) else repository.getTopStations(-1)
            }
            view.findViewById<View>(R.id.emptyMessage).visibility = if (stations.isEmpty()) View.VISIBLE else View.GONE
            adapter.setItems(requireContext(), stations)
        }
    }
}
