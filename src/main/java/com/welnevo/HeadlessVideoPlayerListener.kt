/*
 * Receives playback callbacks from a VideoPlayer and logs each one. It forwards data updates,
 * completion and stops to a VideoTestResultProcessor, and frees its resources when playback
 * completes or fails. The caller assigns videoPlayerSource and handlerThread after construction,
 * and release() clears both.
 */
package com.welnevo

import android.os.HandlerThread
import com.welnevo.sdk.data.video.ExoPlayerVideoPlayerSource

class HeadlessVideoPlayerListener(
    val player: VideoPlayer,
    val resultProcessor: VideoTestResultProcessor,
    val videoTestHandler: VideoTestHandler
) : VideoPlayerListener {

    var videoPlayerSource: ExoPlayerVideoPlayerSource? = null
    var handlerThread: HandlerThread? = null

    override fun onPlayerReady() {
        Logger.debug(TAG, "onPlayerReady")
    }

    override fun onPlayerStarted() {
        Logger.debug(TAG, "onPlayerStarted")
    }

    override fun onPlayerIdle() {
        Logger.debug(TAG, "onPlayerIdle")
    }

    override fun onPlayerBuffering() {
        Logger.debug(TAG, "onPlayerBuffering")
    }

    /**
     * The error is logged and resources are released, but resultProcessor is not notified on this
     * path.
     */
    override fun onPlayerError(exception: Exception) {
        Logger.error(TAG, exception, "onPlayerError")
        release()
    }

    /**
     * The result is handed to the processor before release, while the source and thread are still
     * attached.
     */
    override fun onPlayerCompleted(videoTestResult: VideoTestResult) {
        Logger.debug(TAG, "onPlayerCompleted")
        resultProcessor.notifyVideoComplete(videoTestResult)
        release()
    }

    override fun onVideoTestDataUpdated(videoTestResult: VideoTestResult) {
        Logger.debug(TAG, "onVideoTestDataUpdated")
        resultProcessor.notifyVideoTestDataUpdated(videoTestResult)
    }

    /**
     * A stop only notifies the processor and does not call release.
     */
    override fun onVideoTestStopped() {
        Logger.debug(TAG, "onVideoTestStopped")
        resultProcessor.notifyTestInterrupted()
    }

    /**
     * Both fields are null after the first call, so calling it again does nothing.
     */
    fun release() {
        // The listener is cleared before the reference is dropped, so the source no longer points
        // back to this object.
        videoPlayerSource?.listener = null
        videoPlayerSource = null

        // HandlerThread.quit stops its looper and discards any messages still queued.
        handlerThread?.quit()
        handlerThread = null
    }

    companion object {
        private const val TAG = "HeadlessVideoPlayer"
    }
}
