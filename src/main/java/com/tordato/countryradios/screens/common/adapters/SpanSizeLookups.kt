/*
 * Grid span lookups that ask the adapter how many spans each position takes; the two subclasses
 * only fix which adapter type they accept.
 */
package com.tordato.countryradios.screens.common.adapters

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import com.tordato.countryradios.base.adapters.ContentNativeAdsAdapter
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.search.SearchAdapter

/**
 * The spans of a content or ad row as the adapter counts them, for the adapter's grid.
 */
open class ContentNativeAdsSpanSizeLookup(
    private val adapter: ContentNativeAdsAdapter,
    context: Context
) : GridLayoutManager.SpanSizeLookup() {

    /**
     * Resources are read once, so the lookup keeps no reference to the context.
     */
    private val resources = context.resources

    /**
     * Called by GridLayoutManager for each position it lays out.
     */
    override fun getSpanSize(position: Int): Int = adapter.getSpanSize(resources, position)
}

class HomeTabItemSpanSizeLookup(adapter: HomeTabItemAdapter, context: Context) :
    ContentNativeAdsSpanSizeLookup(adapter, context)

class SearchSpanSizeLookup(adapter: SearchAdapter, context: Context) :
    ContentNativeAdsSpanSizeLookup(adapter, context)
