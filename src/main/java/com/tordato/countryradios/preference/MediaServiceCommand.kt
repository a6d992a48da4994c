package com.tordato.countryradios.preference

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection

/**
 * Gives the media service a transport command from outside a screen (the alarm, the sleep timer). The
 * connection stays open until the next command, so that the service it binds keeps playing.
 */
object MediaServiceCommand {

    /**
     * Kept so the next send can close it once its own connection is up.
     */
    private var connection: MyMediaBrowserConnection? = null

    fun send(context: Context, command: (MediaControllerCompat.TransportControls) -> Unit) {
        val previous = connection
        val next = MyMediaBrowserConnection(context.applicationContext, MediaService2::class.java)
        connection = next
        next.connectionListener = object : MyMediaBrowserConnection.ConnectionListener {
            override fun onConnected(mediaController: MediaControllerCompat) {
                command(mediaController.transportControls)
                // The old connection closes only after the new one has run its command, so at
                // least one connection holds the service between commands.
                previous?.disconnect()
            }

            // Nothing to do here, because a later send replaces this connection.
            override fun onDisconnected() = Unit
        }
        next.connect()
    }
}
