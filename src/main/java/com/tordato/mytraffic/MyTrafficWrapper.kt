/*
 * Both methods return immediately; neither starts, stops, nor invokes its callback.
 */
package com.tordato.mytraffic

import android.app.Application

object MyTrafficWrapper {

    fun start(application: Application, s: String?, callback: (Int) -> Unit) {
    }

    fun stop(application: Application, callback: (Int) -> Unit) {
    }
}
