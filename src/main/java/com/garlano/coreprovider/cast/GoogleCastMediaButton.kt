/*
 * Links a MediaRouteButton to the Cast framework when a receiver app id is configured, and hides
 * the button otherwise.
 */
package com.garlano.coreprovider.cast

import android.content.Context
import android.util.Log
import android.view.View
import androidx.mediarouter.app.MediaRouteButton
import com.garlano.coreprovider.R
import com.google.android.gms.cast.framework.CastButtonFactory

object GoogleCastMediaButton {

    fun setup(applicationContext: Context, mediaButton: MediaRouteButton) {
        // A blank or whitespace-only id hides the button with INVISIBLE, which keeps its layout
        // space.
        if (applicationContext.getString(R.string.chromecast_app_id).isBlank()) {
            Log.w("GoogleCast", "Receiver application ID is not defined - hiding cast button")
            mediaButton.visibility = View.INVISIBLE
        } else {
            CastButtonFactory.setUpMediaRouteButton(applicationContext, mediaButton)
        }
    }
}
