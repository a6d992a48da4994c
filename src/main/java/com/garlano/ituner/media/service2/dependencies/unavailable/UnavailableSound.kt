/*
 * Contract for playing and stopping a warning sound and freeing its player.
 */
package com.garlano.ituner.media.service2.dependencies.unavailable

interface UnavailableSound {
    fun release()
    fun playWarning(onComplete: () -> Unit)
    fun stopWarning()
}
