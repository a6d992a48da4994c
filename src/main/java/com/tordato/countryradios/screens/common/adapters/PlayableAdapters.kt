/*
 * Builds the search and home tab RecyclerView adapters with span settings taken from the
 * application's UI remote config. Each adapter is attached to its RecyclerView with a grid layout
 * manager whose span lookup consults that adapter, and the adapter is returned. bindPlayablesList
 * reuses the home tab binding, then sets grid mode from the stored listing type and wires the item
 * and favorite callbacks. Each call creates a new adapter and layout manager and replaces whatever
 * the RecyclerView held.
 */
package com.tordato.countryradios.screens.common.adapters

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.ui.WrapContentGridLayoutManager
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import com.tordato.countryradios.screens.search.SearchAdapter

object PlayableAdapters {

    /**
     * The placeholder drawable is asserted non-null, so a missing drawable throws here instead of
     * failing later inside the adapter.
     */
    fun bindSearchAdapter(context: Context, view: RecyclerView): SearchAdapter {
        val remoteConfig = CountryRadiosApplication.instance.uiRemoteConfig

        val adapter = SearchAdapter(
            /* inflater      = */ LayoutInflater.from(context),
            /* vectorLogo    = */ AppCompatResources.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations)!!,
            /* getTotalSpans = */ remoteConfig.getTotalSpan(),
            /* getAdsSpan    = */ remoteConfig.getAdsSpanLookup(),
            /* getItemSpan   = */ remoteConfig.getContentSpanLookup(),
            /* adInterval    = */ remoteConfig.getAdapterAdInterval()
        )

        // The span lookup takes the finished adapter, so it can only be built after the adapter.
        // The layout manager uses the same remote-config total span that the adapter received.
        val layoutManager = WrapContentGridLayoutManager(context, remoteConfig.getTotalSpan()).apply {
            spanSizeLookup = SearchSpanSizeLookup(adapter, context)
        }

        // Both are set before returning, so callers get an adapter that is already attached to the
        // view.
        view.adapter       = adapter
        view.layoutManager = layoutManager
        return adapter
    }

    fun bindHomeTabItemAdapter(context: Context, view: RecyclerView): HomeTabItemAdapter {
        val remoteConfig = CountryRadiosApplication.instance.uiRemoteConfig

        val adapter = HomeTabItemAdapter(
            /* inflater      = */ LayoutInflater.from(context),
            /* vectorLogo    = */ AppCompatResources.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations)!!,
            /* getTotalSpans = */ remoteConfig.getTotalSpan(),
            /* getAdsSpan    = */ remoteConfig.getAdsSpanLookup(),
            /* getItemSpan   = */ remoteConfig.getContentSpanLookup(),
            /* adInterval    = */ remoteConfig.getAdapterAdInterval()
        )

        val layoutManager = WrapContentGridLayoutManager(context, remoteConfig.getTotalSpan()).apply {
            spanSizeLookup = HomeTabItemSpanSizeLookup(adapter, context)
        }

        view.adapter       = adapter
        view.layoutManager = layoutManager
        return adapter
    }

    /**
     * A list tab's home tab adapter: a grid or a list as the user chose, a tap plays the item and its
     * heart toggles the favorite.
     */
    fun bindPlayablesList(context: Context, view: RecyclerView, activityViewModel: MainActivityViewModel): HomeTabItemAdapter {
        // A new favorites use case is created on each call and captured by the listener below, so
        // every heart tap in this adapter goes through that one instance.
        val app = CountryRadiosApplication.instance
        val favoritesUseCase = RecentFavoritesUseCase(app.createUserContent(), PodcastsRepository, app.createAnalyticsManager())
        return bindHomeTabItemAdapter(context, view).apply {
            // Grid mode is read once, at bind time, from the stored listing type. A later change
            // of type needs its own setGridModeEnabled call on the returned adapter.
            setGridModeEnabled(GetListingTypeUseCase(app) == ListingType.GRID)
            setOnItemActionListener(object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
                // A tap hands the item to the activity view model with null as the second
                // argument.
                override fun onItemClicked(item: UserSelectable) = activityViewModel.userClickedItem(item, null)

                override fun onFavoriteClicked(item: UserSelectable) {
                    // The favorites goal event is sent only when toggleFavoriteSync returns true.
                    // The toggle runs directly inside the click callback.
                    if (favoritesUseCase.toggleFavoriteSync(item)) app.facebookGoalEvents.addedRadioToFavorites()
                }

                // Long presses are ignored.
                override fun onItemLongClicked() {}
            })
        }
    }

}
