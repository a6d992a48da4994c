/*
 * Loads three lists into LiveData through one load helper, which posts Loading, runs the read on
 * the IO dispatcher and then posts Success or Failed. The repositories are built lazily and share
 * one user-content instance and one country-content instance. Player state and generic events are
 * plain setters that the screen calls and its child lists observe; every setter uses
 * LiveData.value, so each must be called on the main thread.
 */
package com.tordato.countryradios.screens.favoritesrecents

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.playables.GetRecommendedItemsUseCase
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.screens.common.UiGenericEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The three lists of the favorites screen (favorites, recents, recommended stations), the player
 * state they highlight, and the events they redraw on. Shared by the screen and its child lists.
 */
class FavoritesRecentsViewModel : ViewModel() {

    data class PlayerState(val isPlaying: Boolean, val currentPlayable: MediaServiceMediaId?)

    /**
     * Lazy, so nothing is built until the first reload or toggle; the lazies below reuse this same
     * instance.
     */
    private val userContent by lazy { CountryRadiosApplication.instance.createUserContent() }
    private val countryContent by lazy { CountryContentRepository(GetLastLocationAny) }
    /**
     * Recents come from here rather than from userContent directly, unlike favorites.
     */
    private val contentRepository by lazy { AppContentRepository(countryContent, userContent) }
    private val getRecommendedItems by lazy { GetRecommendedItemsUseCase(countryContent, userContent) }
    private val favoritesUseCase by lazy {
        RecentFavoritesUseCase(
            userContent, PodcastsRepository, CountryRadiosApplication.instance.createAnalyticsManager()
        )
    }

    private val mutableFavorites = MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()
    val favorites: LiveData<AppAsyncRequest<List<UserSelectable>>> = mutableFavorites.readOnly()

    private val mutableRecents = MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()
    val recents: LiveData<AppAsyncRequest<List<UserSelectable>>> = mutableRecents.readOnly()

    private val mutableRecommended = MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()
    val recommended: LiveData<AppAsyncRequest<List<UserSelectable>>> = mutableRecommended.readOnly()

    /**
     * Starts as nothing playing, so observers get a value before the first player callback.
     */
    private val mutablePlayerState = MutableLiveData(PlayerState(false, null))
    val playerState: LiveData<PlayerState> = mutablePlayerState.readOnly()

    /**
     * Has no initial value; an observer that attaches later receives the last event again, because
     * LiveData keeps it.
     */
    private val mutableGenericEvent = MutableLiveData<UiGenericEvent>()
    val genericEvent: LiveData<UiGenericEvent> = mutableGenericEvent.readOnly()

    /**
     * Starts three independent jobs, which may finish in any order.
     */
    fun reloadAllData() {
        reloadFavorites()
        reloadRecents()
        reloadRecommended()
    }

    fun reloadFavorites(): Job = load(mutableFavorites) { userContent.getFavorites().map { it.selectable } }

    /**
     * An entry saved several times shows once, in first-seen order.
     */
    fun reloadRecents(): Job = load(mutableRecents) { contentRepository.getRecents().map { it.selectable }.distinct() }

    fun reloadRecommended(): Job = load(mutableRecommended) { getRecommendedItems(RECOMMENDED_COUNT) }

    /**
     * True when the item is a favorite now; an added favorite is a Facebook goal event.
     */
    suspend fun toggleFavorite(selectable: UserSelectable): Boolean =
        withContext(Dispatchers.IO) { favoritesUseCase.toggleFavoriteSync(selectable) }.also { isFavorite ->
            if (isFavorite) CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
        }

    /**
     * Replaces both fields at once, so observers never see one change without the other.
     */
    fun playerStateChanged(isPlaying: Boolean, currentPlayable: MediaServiceMediaId?) {
        mutablePlayerState.value = PlayerState(isPlaying, currentPlayable)
    }

    fun userSelectableChanged() {
        mutableGenericEvent.value = UiGenericEvent.UserSelectableChanged
    }

    fun listPresentationTypeChanged() {
        mutableGenericEvent.value = UiGenericEvent.ListPresentationTypeChanged
    }

    /**
     * A new call does not cancel earlier jobs for the same target; each job writes Loading and
     * then its own result, so the job that finishes last decides what the list shows.
     */
    private fun load(
        target: MutableLiveData<AppAsyncRequest<List<UserSelectable>>>,
        read: suspend () -> List<UserSelectable>
    ): Job = viewModelScope.launch {
        target.value = AppAsyncRequest.Loading
        // A thrown error is stored as Failed, so the observer sees it instead of the coroutine
        // failing.
        target.value = try {
            // Only read runs on IO; the value writes stay on the main dispatcher of
            // viewModelScope.
            AppAsyncRequest.Success(withContext(Dispatchers.IO) { read() })
        } catch (error: Throwable) {
            AppAsyncRequest.Failed(error)
        }
    }

    companion object {
        /**
         * Three rows of the phone's grid.
         */
        const val RECOMMENDED_COUNT = 9
    }
}
