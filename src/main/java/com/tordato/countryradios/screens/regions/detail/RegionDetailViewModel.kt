/*
 * Loads the stations of one region on the IO dispatcher and publishes Loading, then Success or
 * Failed, through a read-only LiveData that the screen observes. Each new loadDetail call cancels
 * the previous job, so only the latest region's result reaches observers. onCleared cancels any
 * job still running when the view model is discarded. The Factory builds the view model from its
 * two dependencies for ViewModelProvider.
 */
package com.tordato.countryradios.screens.regions.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RegionDetailViewModel(
    private val repository: CountryContentRepository,
    private val favoritesUseCase: RecentFavoritesUseCase
) : ViewModel() {

    private val mutableDetailRequest = MutableLiveData<AppAsyncRequest<List<Radio>>>()
    val detailRequest = mutableDetailRequest.readOnly

    /**
     * Holds the running load so that a later loadDetail call or onCleared can cancel it.
     */
    private var loadJob: Job? = null
    override fun onCleared() {
        loadJob?.cancel()
        loadJob = null
    }

    fun loadDetail(regionId: Long) {
        loadJob?.cancel()
        // Loading is queued before the job starts, so observers see it ahead of that job's result.
        mutableDetailRequest.postValue(AppAsyncRequest.Loading)
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val stations = repository.getStationsFromRegion(regionId, -1)
                // A superseded job must not post, or its stale list could overwrite the newer
                // region's request state.
                if (this.isActive) { mutableDetailRequest.postValue(AppAsyncRequest.Success(stations)) }
            } catch (throwable: Throwable) {
                // Throwable also covers the CancellationException thrown when the job is
                // cancelled, and the isActive check keeps that case from posting Failed.
                if (this.isActive) mutableDetailRequest.postValue(AppAsyncRequest.Failed(throwable))
            }
        }
    }

    class Factory(
        private val repository: CountryContentRepository,
        private val favoritesUseCase: RecentFavoritesUseCase
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RegionDetailViewModel(repository, favoritesUseCase) as T
        }
    }

}
