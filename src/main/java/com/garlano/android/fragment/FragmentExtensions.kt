package com.garlano.android.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding

/**
 * Remember to use in your fragment:
 *
 * ```
 * private var binding: MyBinding by viewBinding()
 * ```
 */
fun <T : ViewBinding> Fragment.viewBinding(): FragmentViewBinding<T> =
    FragmentViewBinding(this)

/**
 * Runs block each time a view of this fragment is destroyed, not only once, since a fragment can
 * create and destroy several views during its own lifecycle.
 */
fun Fragment.observeOnDestroyView(block: () -> Unit) {
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            // The view owner LiveData emits null when the view goes away, so only non-null owners
            // get an observer.
            viewLifecycleOwnerLiveData.observe(this@observeOnDestroyView) {
                // run block once the current view lifecycle is destroyed
                it?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                    override fun onDestroy(owner: LifecycleOwner) {
                        block()
                    }
                })
            }
        }

        override fun onDestroy(owner: LifecycleOwner) {
            // Detaches the fragment-level observer so it is not kept after the fragment itself is
            // destroyed.
            lifecycle.removeObserver(this)
        }
    })
}
