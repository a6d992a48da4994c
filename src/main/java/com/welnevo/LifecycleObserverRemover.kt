/*
 * Callable cleanup that removes the given listener from the process lifecycle owner, doing nothing
 * when the owner is null.
 */
package com.welnevo

import androidx.lifecycle.ProcessLifecycleOwner

import com.welnevo.sdk.domain.ApplicationLifecycleListener

internal class LifecycleObserverRemover(
    private val lifecycleOwner: ProcessLifecycleOwner?,
    private val observer: ApplicationLifecycleListener
) : () -> Unit {

    override fun invoke() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
    }
}
