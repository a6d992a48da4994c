/*
 * Shows a station list in the shared playables layout and serves two tabs. The argNationals
 * argument picks both the title and whether the repository returns national stations or top
 * stations. The stations load on IO inside the view's lifecycle scope. The empty message and the
 * adapter items are then set back on the main thread, and the adapter is bound with the
 * activity-scoped view model.
 */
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
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.cr_fragment_playables_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing arguments and a missing flag both mean the top-stations tab.
        val nationals = arguments?.getBoolean("argNationals") ?: false
        view.findViewById<TextView>(R.id.listTitle).setText(if (nationals) R.string.TRANS_TAB_NATIONALS else R.string.TRANS_TAB_STATIONS)

        // Bound before the load starts, so the list is attached while still empty.
        val adapter = PlayableAdapters.bindPlayablesList(requireContext(), view.findViewById<RecyclerView>(R.id.resultsShortList), activityViewModel)

        viewLifecycleOwner.lifecycleScope.launch {
            // Tied to the view lifecycle: destroying the view cancels the load before any view is
            // touched.
            val stations = withContext(Dispatchers.IO) {
                val repository = CountryContentRepository(GetLastLocationAny)
                // A fresh repository is built each time the view is created; nothing is cached in
                // this fragment.
                if (nationals) repository.getNationalStations(-1) else repository.getTopStations(-1)
            }
            // Visibility is set only after the load returns, and there is no spinner handling
            // here, unlike the podcasts list.
            view.findViewById<View>(R.id.emptyMessage).visibility = if (stations.isEmpty()) View.VISIBLE else View.GONE
            adapter.setItems(requireContext(), stations)
        }
    }
}
