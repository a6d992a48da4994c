package com.tordato.countryradios.base.viewmodel

/**
 * State of an async request: still loading, finished with untyped data, or failed with its cause.
 */
sealed class AppAsyncRequest {

    object Loading : AppAsyncRequest()

    data class Success(val data: Any) : AppAsyncRequest()

    data class Failed(val throwable: Throwable) : AppAsyncRequest()
}
