package com.garlano.android.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

// Apart from LiveDataExtensions.kt, where the readOnly property's JVM getter has this name.
fun <T> MutableLiveData<T>.getReadOnly(): LiveData<T> = readOnly
