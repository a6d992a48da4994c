/*
 * Plays the bundled station_not_available.mp3 asset once, through a new MediaPlayer on each
 * playWarning call, releasing any earlier player first. Every method locks stateLock, so play,
 * stop and release never interleave. stopWarning leaves the player allocated; only release or the
 * next playWarning frees it.
 */
package com.garlano.ituner.media.service2.dependencies.unavailable

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import java.io.IOException

private const val TAG = "UnavailableSound"

/**
 * Instantiate [android.media.MediaPlayer] from the assets and handles the previous MediaPlayer used (if exists)
 * by releasing it in [release] and [playWarning].
 */
class UnavailableSoundImpl(private val context: Context) : UnavailableSound {
    private var mediaPlayer: MediaPlayer? = null
    private val stateLock = Object()

    override fun release() = synchronized(stateLock) {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun playWarning(onComplete: () -> Unit): Unit = synchronized(stateLock) {
        mediaPlayer?.release()
        val sampleDescriptor = context.assets.openFd("station_not_available.mp3")
        try {
            // The field is set before setup, so even a player whose prepare fails is released by
            // the next call.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(
                    sampleDescriptor.fileDescriptor,
                    sampleDescriptor.startOffset,
                    sampleDescriptor.length
                )
                isLooping = false
                setOnCompletionListener { onComplete() }
                // prepare is synchronous, so the asset is loaded while the lock is held.
                prepare()
                start()
            }
        } catch (e: IOException) {
            Log.d(TAG, "Error playing the unavailable sound")
        } finally {
            // The player holds its own copy of the descriptor.
            sampleDescriptor.close()
        }
    }

    override fun stopWarning(): Unit = synchronized(stateLock) {
        try {
            // A player that never finished preparing rejects stop with IllegalStateException,
            // which is caught here.
            mediaPlayer?.stop()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }
}
