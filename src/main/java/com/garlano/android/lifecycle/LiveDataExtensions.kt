package com.garlano.android.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The LiveData to expose, so that only its owner can post to it.
 */
val <T> MutableLiveData<T>.readOnly: LiveData<T>
    get() = this

/**
 * Function form of readOnly: the same object, typed as LiveData.
 */
fun <T> MutableLiveData<T>.readOnly(): LiveData<T> = this
