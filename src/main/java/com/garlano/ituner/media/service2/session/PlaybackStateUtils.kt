package com.garlano.ituner.media.service2.session

import android.support.v4.media.session.PlaybackStateCompat

object PlaybackStateUtils {

    /**
     * True while the session plays or is getting ready to play (connecting to or buffering the stream).
     */
    fun isLoadingOrPlaying(state: PlaybackStateCompat?): Boolean = when (state?.state) {
        // A null state and paused, stopped or error states all give false.
        PlaybackStateCompat.STATE_PLAYING,
        PlaybackStateCompat.STATE_BUFFERING,
        PlaybackStateCompat.STATE_CONNECTING -> true
        else -> false
    }
}
