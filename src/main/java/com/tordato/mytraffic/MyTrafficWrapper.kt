package com.tordato.mytraffic

import android.app.Application

/**
 * Both methods are empty; the callbacks passed in are never invoked.
 */
object MyTrafficWrapper {

    fun start(application: Application, s: String?, new_i_need_to_have_the_same_chars_as_api_call: (Int) -> Unit) {
    }

    fun stop(application: Application, new_i_need_to_have_the_same_chars_as_api_call: (Int) -> Unit) {
    }
}
