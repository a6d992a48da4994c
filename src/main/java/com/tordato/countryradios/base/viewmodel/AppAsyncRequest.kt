package com.tordato.countryradios.base.viewmodel

/**
 * State of an async request: still loading, finished with its data, or failed with its cause.
 */
sealed class AppAsyncRequest<out T> {

    object Loading : AppAsyncRequest<Nothing>()

    data class Success<out T>(val data: T) : AppAsyncRequest<T>()

    data class Failed(val throwable: Throwable) : AppAsyncRequest<Nothing>()
}
