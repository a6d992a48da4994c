/*
 * Loads the recently used items for the home screen and publishes them as loading, success or
 * failure states through read-only LiveData, and toggles favorites. Repositories and the favorites
 * use case are built lazily from the application instance, so nothing is created until first use.
 * Loading starts in init, and loadItems can be called again to refresh.
 */
package com.tordato.countryradios.screens.home.recents

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HomeRecentsViewModel : ViewModel() {

    private val analyticsManager: AnalyticsManager2 by lazy { CountryRadiosApplication.instance.createAnalyticsManager() }
    private val userContent: UserContentRepository by lazy { CountryRadiosApplication.instance.createUserContent() }
    private val contentRepository by lazy {
        AppContentRepository(
            CountryContentRepository(GetLastLocationAny), userContent
        )
    }

    private val favoritesUseCase by lazy {
        RecentFavoritesUseCase(
            userContent, PodcastsRepository, analyticsManager
        )
    }

    /**
     * Only this view model writes to the mutable holder, while observers get the read-only view
     * below.
     */
    private val mutableItems = MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()
    val items: LiveData<AppAsyncRequest<List<UserSelectable>>> = mutableItems.readOnly()

    init {
        loadItems()
    }

    /**
     * Each call publishes Loading first, then either Success with the deduplicated list or Failed
     * with whatever was thrown, so observers always see a final state after Loading.
     */
    fun loadItems(): Job = viewModelScope.launch {
        mutableItems.value = AppAsyncRequest.Loading
        try {
            // Repeated recents collapse to the first occurrence of each selectable, in order; for
            // example [A, B, A] becomes [A, B].
            val recents = contentRepository.getRecents()
                .map { it.selectable }
                .distinct()

            // Update livedata with items
            mutableItems.value = AppAsyncRequest.Success(recents)
        } catch (error: Throwable) {
            mutableItems.value = AppAsyncRequest.Failed(error)
        }
    }

    fun toggleFavorite(selectable: UserSelectable): Job = viewModelScope.launch {
        // The goal event is sent only when the use case returns true.
        if (favoritesUseCase.toggleFavoriteSync(selectable)) {
            CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
        }
    }
}
