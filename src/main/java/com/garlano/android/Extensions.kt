package com.garlano.android

import android.content.Context
import android.view.LayoutInflater
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/**
 * A weak reference to this, for listeners that must not keep their owner alive.
 */
fun <T> T.getWeak(): WeakReference<T> = WeakReference(this)

/**
 * Function form of getWeak() for call sites that read better with the value as an argument.
 */
fun <T> weak(t: T): WeakReference<T> = t.getWeak()

fun Context.getInflater(): LayoutInflater = LayoutInflater.from(this)

/**
 * Callable from any thread; nothing shows once the fragment has left its activity.
 */
fun Fragment.showToastOnMainThread(message: String) {
    // Read once, so the toast uses this activity even if the fragment detaches before the runnable
    // runs.
    val activity = activity ?: return
    activity.runOnUiThread {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
