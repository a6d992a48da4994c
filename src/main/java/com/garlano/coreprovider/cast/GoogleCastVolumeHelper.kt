package com.garlano.coreprovider.cast

import android.view.KeyEvent
import com.google.android.gms.cast.framework.CastContext

object GoogleCastVolumeHelper {

    /**
     * 0.05 per press: twenty presses from silent to full volume.
     */
    private const val VOLUME_STEP = 0.05

    /**
     * While a Cast session is connected the volume keys change its volume; true when the event went
     * there.
     */
    fun processVolumeEvents(event: KeyEvent): Boolean {
        val step = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> VOLUME_STEP
            KeyEvent.KEYCODE_VOLUME_DOWN -> -VOLUME_STEP
            else -> return false
        }
        @Suppress("DEPRECATION")
        val session = CastContext.getSharedInstance()?.sessionManager?.currentCastSession
        // Without a connected session false is returned and the event is left to others.
        if (session == null || !session.isConnected) return false
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Key-up is still consumed below, but only key-down steps; 0.98 + 0.05 is clamped to
            // 1.0.
            session.volume = (session.volume + step).coerceIn(0.0, 1.0)
        }
        return true
    }
}
