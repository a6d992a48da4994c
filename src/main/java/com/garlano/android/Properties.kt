package com.garlano.android

import android.content.Context
import android.view.LayoutInflater
import java.lang.ref.WeakReference

// The property forms of the helpers in Extensions.kt; a separate file, as their JVM getters
// share the functions' names.

val <T> T.weak: WeakReference<T>
    get() = getWeak()

/**
 * Not cached: each read calls getInflater() again.
 */
val Context.inflater: LayoutInflater
    get() = getInflater()
