/*
 * Loads the user's favorites on the IO dispatcher and publishes them through LiveData as Loading,
 * Success or Failed states. It also saves a reordered list together with the removed favorites.
 * loadFavorites posts Loading, fetches and deduplicates the list, and posts the result only while
 * its coroutine is still active. saveFavorites writes through repositoryReorderFavorites, then
 * asks the screen to close, or posts SaveError if the write throws. onCleared cancels both jobs,
 * and the repository is built lazily on its first use.
 */
package com.tordato.countryradios.screens.reorderfavorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.getReadOnly
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ReorderFavoritesViewModel : ViewModel() {

    /**
     * Built on first access, so the application factory runs only when a load or save first
     * touches the repository.
     */
    private val repository: UserContentRepository by lazy { createRepository() }
    private fun createRepository() = CountryRadiosApplication.instance.createUserContent()
    
    private val mutableFavorites = MutableLiveData<AppAsyncRequest<List<UserSelectedEntity>>>()
    private val mutableUiEvent = MutableLiveData<UiEvent>()

    /**
     * Typed as LiveData, so observers see only the read side while this class keeps posting
     * through the mutable fields.
     */
    val favorites: LiveData<AppAsyncRequest<List<UserSelectedEntity>>> = mutableFavorites.getReadOnly()
    val uiEvent: LiveData<UiEvent> = mutableUiEvent.getReadOnly()

    override fun onCleared() {
        super.onCleared()
        // Cancel query on screen closed
        favoritesJob?.cancel()
        favoritesJob = null

        saveJob?.cancel()
        saveJob = null
    }

    private var favoritesJob: Job? = null
    fun loadFavorites() {
        // A load still in flight is cancelled, so its isActive checks stop it from publishing over
        // the newer request.
        favoritesJob?.cancel()

        mutableFavorites.postValue(AppAsyncRequest.Loading)
        favoritesJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // distinct relies on UserSelectedEntity equality to drop repeated entries before
                // they reach the list.
                val favoritesFromRepo = repository.getFavorites().distinct()
                // A job cancelled by a newer load or by onCleared publishes nothing.
                if (isActive) {
                    mutableFavorites.postValue(AppAsyncRequest.Success(favoritesFromRepo))
                }
            } catch (ex: Exception) {

                // Once the job is cancelled, isActive is false, so a failure raised after
                // cancellation, including the cancellation exception, posts no Failed state.
                if (isActive) {
                    mutableFavorites.postValue(AppAsyncRequest.Failed(ex))
                }
            }
        }
    }

    fun cancel() {
        // Only asks the UI to close and does not cancel a running load or save.
        mutableUiEvent.postValue(UiEvent.CloseScreen)
    }

    private var saveJob: Job? = null
    fun saveFavorites(
        deletedFavorites: List<UserSelectedEntity>,
        favorites: List<UserSelectedEntity>
    ) {
        // The screen closes only after the repository write returns without throwing.
        saveJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                repositoryReorderFavorites(deletedFavorites, favorites)
                if (isActive) {
                   mutableUiEvent.postValue(UiEvent.CloseScreen)
                }
            } catch (ex: Exception) {
                if (isActive) {
                    mutableUiEvent.postValue(UiEvent.SaveError(ex))
                }
            }
        }
    }

    // --------------------------
    // region Repository handling
    // --------------------------

    fun repositoryReorderFavorites(
        deletedFavorites: List<UserSelectedEntity>,
        favorites: List<UserSelectedEntity>
    ) {
        // Map priorities as index in list
        val maxIndex = favorites.size - 1
        val favoritesReversed = ArrayList<UserSelectedEntity>(favorites.size)
        for ((i, entity) in favorites.withIndex()) {
            // Reverse the index on saving. The adapter is reversed as well.
            // This makes newly added items go on the top instead of bottom.
            val reversedPriority = maxIndex - i
            // copy leaves the caller's entities untouched and puts new instances with the reversed
            // position into the saved list.
            favoritesReversed += entity.copy(position = reversedPriority)
        }

        // Update on repository
        repository.changeFavorites(
            entitiesToRemove = deletedFavorites,
            entities = favoritesReversed
        )
    }

    // endregion --------------------------

    // --------------------------
    // region States
    // --------------------------

    sealed class UiEvent {
        /**
         * Sent both on a successful save and on cancel.
         */
        object CloseScreen : UiEvent()

        /**
         * Carries the exception from the failed save so the screen can report it.
         */
        data class SaveError(val throwable: Throwable) : UiEvent()
    }

    // endregion --------------------------
}
