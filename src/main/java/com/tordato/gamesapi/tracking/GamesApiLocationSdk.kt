/*
 * Both entry points, including the suspending one, return immediately and do no work.
 */
package com.tordato.gamesapi.tracking

import android.app.Application

object GamesApiLocationSdk {

    fun onApplicationCreated(app: Application) {
    }

    suspend fun beginDataCollection(app: Application) {
    }
}
