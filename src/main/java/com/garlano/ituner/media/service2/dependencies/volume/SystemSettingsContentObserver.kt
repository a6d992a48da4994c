/*
 * Reacts to system settings changes by reading the music stream volume. When it differs from the
 * last seen value, it reports the new level divided by the stream maximum and whether it rose.
 * Notifications that leave the volume unchanged are ignored.
 */
package com.garlano.ituner.media.service2.dependencies.volume

import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler

class SystemSettingsContentObserver(
    handler: Handler,
    application: Application,
    private val listener: VolumeListener
) :
    ContentObserver(handler) {

    /**
     * This must be declared before maxVolume and currentVolume, whose initializers use it during
     * construction.
     */
    private val audioManager by lazy {
        application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private val maxVolume = getMaxVolume().toFloat()
    private var currentVolume = getVolume()

    override fun onChange(selfChange: Boolean) {
        val newVolume = getVolume()
        // A settings change can fire without any change in volume, so it is filtered out here.
        if (newVolume == currentVolume) return

        val increased = newVolume > currentVolume
        // maxVolume is a Float, so this is float division: volume 7 of a maximum of 15 gives about
        // 0.467.
        val normalizedLevel = newVolume / maxVolume
        listener.onVolumeChanged(normalizedLevel, increased)
        currentVolume = newVolume
    }

    private fun getVolume() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    private fun getMaxVolume() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    interface VolumeListener {
        /** @param normalizedVolume The new volume normalized between [0,1]. */
        fun onVolumeChanged(normalizedVolume: Float, increased: Boolean)
    }
}
