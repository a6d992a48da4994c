/*
 * Lists the catalogue's regions in a plain ListView built in code, with no layout file.
 * onViewCreated loads the regions off the main thread inside the view's lifecycle scope. It then
 * fills an ArrayAdapter with their names and, on a tap, navigates to regionDetailFragment with
 * that region's id and name.
 */
package com.tordato.countryradios.screens.regions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.tordato.countryradios.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The regions tab: the catalogue's regions by name; a tap opens the region's stations.
 */
class RegionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to the view lifecycle, so a load that finishes after the view is destroyed is
        // cancelled and never touches the dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            val regions = withContext(Dispatchers.IO) { CountryContentRepository(GetLastLocationAny).getRegions() }
            (view as ListView).apply {
                adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, regions.map { it.name })
                setOnItemClickListener { _, _, position, _ ->
                    val region = regions[position]
                    // The argument keys are plain strings and are not checked at compile time, so
                    // a rename must match wherever they are read.
                    findNavController().navigate(
                        R.id.regionDetailFragment,
                        bundleOf("argRegionId" to region.id, "argRegionName" to region.name)
                    )
                }
            }
        }
    }
}
