/*
 * Loads podcasts for the user's default country and exposes the outcome as Loading, Success or
 * Error states for a list screen. Construction starts the first load through init, and loadData
 * can be called again to retry. Each load publishes Loading and then the result of getPodcasts,
 * which runs the repository call on the IO dispatcher. It maps a null result and SQLite failures
 * to distinct error types. Any other exception is reported to Crashlytics and becomes UNKNOWN,
 * while cancellation is rethrown. Factory supplies the repository.
 */
package com.tordato.countryradios.screens.podcasts

import android.database.sqlite.SQLiteException

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PodcastsListViewModel(private val repository: PodcastsRepository) : ViewModel() {

    private val mutablePodcasts = MutableLiveData<GetPodcastsState>()

    /**
     * init must stay below mutablePodcasts, since viewModelScope dispatches on Main.immediate and
     * the launched coroutine can set its value before the constructor returns.
     */
    init {
        loadData()
    }

    val podcasts: LiveData<GetPodcastsState> = mutablePodcasts.readOnly

    suspend fun getPodcasts(): GetPodcastsState {
        return withContext(Dispatchers.IO) {
            try {
                // The country code is read on every call, so a reload after the preference changes
                // queries the new country.
                val podcasts = repository.getPodcasts(Preferences.getDefaultCountryCode())
                // A null list is treated as a failed request, while an empty list still counts as
                // Success.
                if (podcasts == null) {
                    GetPodcastsState.Error(type = GetPodcastsState.ErrorType.REQUEST_FAILED)
                } else {
                    GetPodcastsState.Success(data = podcasts)
                }
            } catch (e: SQLiteException) {
                GetPodcastsState.Error(type = GetPodcastsState.ErrorType.DATABASE_CRASH)
            }
        }
    }

    fun loadData(): Job {
        return viewModelScope.launch {
            // viewModelScope runs on the main thread, so value can be set directly rather than
            // posted.
            mutablePodcasts.value = GetPodcastsState.Loading
            try {
                mutablePodcasts.value = getPodcasts()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().apply { recordException(e) }
                mutablePodcasts.value = GetPodcastsState.Error(type = GetPodcastsState.ErrorType.UNKNOWN)
            }
        }
    }

    interface GetPodcastsState {
        object Loading : GetPodcastsState
        data class Success(val data: List<Podcast>) : GetPodcastsState
        data class Error(val type: ErrorType) : GetPodcastsState

        enum class ErrorType {
            DATABASE_CRASH,
            REQUEST_FAILED,
            UNKNOWN
        }
    }

    /**
     * create ignores modelClass and always builds PodcastsListViewModel, so the unchecked cast
     * holds only when that class is requested.
     */
    class Factory(private val repository: PodcastsRepository) :  ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PodcastsListViewModel(repository = repository) as T
        }
    }
}
