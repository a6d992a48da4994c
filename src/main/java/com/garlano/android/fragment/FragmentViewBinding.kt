/*
 * Backs a fragment property with a view binding that is cleared whenever the fragment's view
 * lifecycle is destroyed, so a read after that throws instead of returning a binding to a dead
 * view.
 */
package com.garlano.android.fragment

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * For automatic nullization of the ViewBinding upon view lifecycle.
 */
class FragmentViewBinding<T : ViewBinding>(fragment: Fragment) : ReadWriteProperty<Fragment, T> {

    private var binding: T? = null

    init {
        // Registered once at construction, and the callback runs again on each later view
        // destruction.
        fragment.observeOnDestroyView {
            binding = null
        }
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
        binding ?: error("%s must only be used while the view isn't destroyed"
            .format(FragmentViewBinding::class.java.simpleName))

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        binding = value
    }
}
