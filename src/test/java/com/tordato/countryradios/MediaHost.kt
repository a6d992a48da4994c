package com.tordato.countryradios

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.Process
import androidx.media.MediaBrowserServiceCompat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/*
 * The host's part that Robolectric leaves out for a media browser service: binding to the service,
 * and the system's media session service, which hands a controller's transport commands to the
 * session of its token and a session's metadata to the controllers of its token (playback states
 * reach the controllers without it). Tests that use it name the three shadows below in their @Config.
 */

/**
 * Creates the service, as the system does for the first bind, and lets binds to it reach it.
 */
fun serveBinds(service: Class<out MediaBrowserServiceCompat>): MediaBrowserServiceCompat {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(ComponentName(app, service))
    // Only create runs; onBind is called directly below instead of through a bind.
    val created = Robolectric.buildService(service, intent).create().get()
    // Every bindService to this component gets this binder, so all connections reach the one
    // instance created here.
    shadowOf(app).setComponentNameAndServiceForBindService(intent.component, created.onBind(intent))
    return created
}

/**
 * PCM needs no decoding: the device's raw "decoder" passes it through.
 */
fun installRawDecoder() {
    // Registers the codec so a lookup for "audio/raw" finds it; the capability format is 8000 Hz,
    // mono.
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("OMX.google.raw.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/raw", 8000, 1)).build()
        ).build()
    )
    // Input and output buffers are 8192 bytes each; every input is copied to the output unchanged.
    ShadowMediaCodec.addDecoder("OMX.google.raw.decoder", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
        output.put(input)
    })
}

/**
 * Stops what the media service plays, through a connection of its own, so that nothing plays into the
 * tests that follow.
 */
fun stopPlayback() {
    // A connection of its own works whichever screens are open or closed.
    val player = MyMediaBrowserConnection(RuntimeEnvironment.getApplication(), MediaService2::class.java).apply { connect() }
    // connect() completes asynchronously; the controller exists only once the main looper has
    // delivered the connection.
    awaitMain { player.mediaController != null }
    player.mediaController!!.transportControls.stop()
    player.disconnect()
}

/**
 * Process-wide and never cleared, so entries from earlier tests remain. setCallback appends on
 * every call, even with a null callback.
 */
private val sessions = mutableListOf<MediaSession>()
/**
 * There is one entry per registered callback, and each unregister removes a single entry.
 */
private val controllers = mutableListOf<MediaController>()

@Implements(MediaSession::class)
class HostMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        // @Direct runs the real setCallback, so the session keeps its callback; then the session
        // is recorded.
        reflector(SessionReflector::class.java, session).setCallback(callback, handler)
        sessions += session
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        // Tokens are matched by reference, and only controllers with a registered callback receive
        // the metadata.
        controllers.filter { it.sessionToken === session.sessionToken }
            .forEach { shadowOf(it).executeOnMetadataChanged(metadata) }
    }

    @ForType(MediaSession::class)
    private interface SessionReflector {
        @Direct
        fun setCallback(callback: MediaSession.Callback?, handler: Handler?)
    }
}

@Implements(MediaController::class)
class HostMediaController : ShadowMediaController() {
    @RealObject
    private lateinit var controller: MediaController

    @Implementation
    override fun registerCallback(callback: MediaController.Callback, handler: Handler?) {
        // The real registration still runs; the controller is recorded so setMetadata can reach
        // it.
        reflector(ControllerReflector::class.java, controller).registerCallback(callback, handler)
        controllers += controller
    }

    @Implementation
    override fun unregisterCallback(callback: MediaController.Callback) {
        reflector(ControllerReflector::class.java, controller).unregisterCallback(callback)
        controllers -= controller
    }

    @ForType(MediaController::class)
    private interface ControllerReflector {
        @Direct
        fun registerCallback(callback: MediaController.Callback, handler: Handler?)

        @Direct
        fun unregisterCallback(callback: MediaController.Callback)
    }
}

@Implements(MediaController.TransportControls::class)
class HostTransportControls {
    @RealObject
    private lateinit var controls: MediaController.TransportControls

    private fun session(): ISessionCallback {
        // "this$0" is the enclosing MediaController of this inner TransportControls.
        val token = ReflectionHelpers.getField<MediaController>(controls, "this$0").sessionToken
        // The newest session with that token wins. With none, last throws NoSuchElementException.
        // mCbStub is the session's own ISessionCallback.
        return ReflectionHelpers.getField(sessions.last { it.sessionToken === token }, "mCbStub")
    }

    /**
     * Commands come from the app's own package, pid and uid, as though from a controller in this
     * process.
     */
    private val caller = RuntimeEnvironment.getApplication().packageName

    @Implementation
    fun playFromMediaId(mediaId: String, extras: Bundle?) =
        session().onPlayFromMediaId(caller, Process.myPid(), Process.myUid(), mediaId, extras)

    @Implementation
    fun play() = session().onPlay(caller, Process.myPid(), Process.myUid())

    @Implementation
    fun pause() = session().onPause(caller, Process.myPid(), Process.myUid())

    @Implementation
    fun stop() = session().onStop(caller, Process.myPid(), Process.myUid())
}
