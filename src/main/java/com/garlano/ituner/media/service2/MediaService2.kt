/*
 * Binds an ExoPlayer to a media session. onCreate builds both and sets the session token that
 * browser clients connect with. SessionCallback turns transport requests into player calls, and
 * PlayerListener turns each player change back into session state through publishState. The fields
 * playable, startReported, gamesPlay and muted are shared by these callbacks and carry one play
 * from its request to its end. A failed stream gets a reachability check whose answer is posted to
 * the main looper before stationFailed picks the error.
 */
package com.garlano.ituner.media.service2

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.StringRes
import androidx.media.MediaBrowserServiceCompat
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.repository.GamesStartedItem
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.dependencies.radiobroadcasters.CrpPeruModifier
import com.garlano.ituner.media.service2.dependencies.radiobroadcasters.NoopModifier
import com.garlano.ituner.media.service2.dependencies.reachability.ReachabilityListener
import com.garlano.ituner.media.service2.dependencies.reachability.ReachabilityVerifier
import com.garlano.ituner.media.service2.dependencies.reachability.ReachabilityVerifierImpl
import com.garlano.ituner.media.service2.dependencies.timestatistics.UpdatePlayTimeUseCase
import com.garlano.ituner.media.service2.dependencies.timestatistics.UpdatePlayTimeUseCaseImpl
import com.garlano.ituner.media.service2.dependencies.unavailable.UnavailableSound
import com.garlano.ituner.media.service2.dependencies.unavailable.UnavailableSoundImpl
import com.garlano.ituner.media.service2.dependencies.volume.SystemSettingsContentObserver
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.tordato.countryradios.CountryRadiosApplication
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

private const val TAG = "MediaService2"
private const val ROOT_ID = "root"
/**
 * The listener id placeholder as it appears literally in a stream URL; the backslash keeps Kotlin
 * from reading it as a string template.
 */
private const val TRITON_LSID = "\${TRITON_LSID}"
/**
 * Every playback state that setState publishes advertises these transport actions, whatever the
 * state.
 */
private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

/**
 * The player. Its media session plays the stream of the station or podcast episode that a media id
 * names (MediaServiceMediaId, "radio/<id>" or "episode/<id>") with ExoPlayer, and publishes it as its
 * metadata and the player's state as its playback state. Screens reach it through
 * MyMediaBrowserConnection.
 *
 * A station that starts playing (for an episode, its podcast) goes on top of the recents, the games
 * log the play and the app's PLAYABLE_START_SUCCESS event goes out; the time it plays, unmuted, counts
 * into the play-time statistics. A stream that fails ends in the error state; while the network is
 * reachable the station is at fault, and the "station not available" notice plays.
 */
class MediaService2 : MediaBrowserServiceCompat() {

    private lateinit var session: MediaSessionCompat
    private lateinit var player: SimpleExoPlayer
    private lateinit var handler: Handler
    private lateinit var userContent: UserContentRepository
    private lateinit var playTime: UpdatePlayTimeUseCase
    private lateinit var reachability: ReachabilityVerifier
    private lateinit var unavailableSound: UnavailableSound
    private lateinit var volumeObserver: SystemSettingsContentObserver

    /** The station or episode the player holds; its start is reported once per play request. */
    private var playable: Playable? = null
    /**
     * Cleared by play() and set by the first onIsPlayingChanged(true) after it, so a resume after
     * pause, which also goes through play(), counts as a new start.
     */
    private var startReported = false
    /**
     * The pending registerPlayStarted call; endGamesPlay awaits it so the end is logged against
     * the item it returns.
     */
    private var gamesPlay: Deferred<GamesStartedItem?>? = null
    /**
     * Set by VolumeListener when the system volume reads zero; onIsPlayingChanged reads it to
     * decide whether to start counting play time.
     */
    private var muted = false

    override fun onCreate() {
        super.onCreate()
        val app = MyApplication.instance
        // On the main looper: the volume observer reports through it and reachability answers are
        // posted to it.
        handler = Handler(mainLooper)
        userContent = UserContentRepository(app.daoSession)
        playTime = UpdatePlayTimeUseCaseImpl(app.appUsageTrackerModule, app.analyticsManager)
        reachability = ReachabilityVerifierImpl(this)
        unavailableSound = UnavailableSoundImpl(this)
        player = SimpleExoPlayer.Builder(this).build().apply {
            val attributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MUSIC).build()
            // Passing true lets ExoPlayer request and handle audio focus itself.
            setAudioAttributes(attributes, true)
            addListener(PlayerListener())
        }
        session = MediaSessionCompat(this, TAG).apply { setCallback(SessionCallback()) }
        // Set in onCreate so browser clients such as MyMediaBrowserConnection can build a
        // controller for the session.
        sessionToken = session.sessionToken
        setState(PlaybackStateCompat.STATE_NONE)
        volumeObserver = SystemSettingsContentObserver(handler, application, VolumeListener())
        // Watches every URI under the system settings, so volume changes reach VolumeListener
        // while the service lives.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot(ROOT_ID, null)

    /**
     * The browse tree has one level: the user's favorite and recent stations.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Favorites come first and distinct keeps the first of equal entries, so a station in both
        // lists keeps its favorite place; non-radio entries are dropped, and the parent id is not
        // consulted.
        val radios = (userContent.getFavorites() + userContent.getRecents()).map { it.selectable }.filterIsInstance<Radio>()
        result.sendResult(radios.distinct().mapTo(mutableListOf()) {
            MediaBrowserCompat.MediaItem(MediaMetadataUtils.fromRadio(it).description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        })
    }

    override fun onDestroy() {
        // Unregistered first, so no volume change reaches playTime or the player while they are
        // torn down.
        contentResolver.unregisterContentObserver(volumeObserver)
        // A player that is not playing already synced when it last stopped playing, or never
        // started counting.
        if (player.isPlaying) playTime.stopAndSync()
        endGamesPlay(fromError = false)
        // A reachability check still running finds no station to answer for.
        playable = null
        player.release()
        unavailableSound.release()
        session.release()
        super.onDestroy()
    }

    private fun play() {
        startReported = false
        session.isActive = true
        // player.play() sets playWhenReady while the player is still idle, and publishState skips
        // that idle-and-asked-to-play case, so CONNECTING stays until prepare() moves the player
        // to buffering.
        setState(PlaybackStateCompat.STATE_CONNECTING)
        player.play()
        player.prepare()
    }

    /**
     * CRP Peru's streams carry a Triton listener id placeholder that the app fills in; the others play
     * as given.
     */
    private fun streamOf(station: Playable): String {
        // The decoded URL is checked, so a percent-encoded placeholder is found too, but the
        // modifier gets the URL as stored.
        val modifier = if (Uri.decode(station.streamURL).contains(TRITON_LSID)) CrpPeruModifier(application) else NoopModifier()
        return modifier.modifyStream(station.streamURL)
    }

    private fun setState(state: Int, @StringRes error: Int? = null) {
        // Position is always unknown and speed 1; an error message, when given, goes with
        // ERROR_CODE_APP_ERROR.
        val builder = PlaybackStateCompat.Builder().setActions(ACTIONS)
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
        if (error != null) builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, getString(error))
        session.setPlaybackState(builder.build())
    }

    /**
     * The player's state as the session's; a failed player keeps the error state that it got, and an
     * idle one asked to play is being started or stopped by a caller that sets the state.
     */
    private fun publishState() {
        // For example, READY with playWhenReady false gives PAUSED, BUFFERING with playWhenReady
        // true gives BUFFERING, and ENDED with no error gives STOPPED.
        val state = when {
            // This is the moment between play() and prepare() in play(), and after onStop's
            // player.stop() if playWhenReady stays set; the state the caller set is kept.
            player.playbackState == Player.STATE_IDLE && player.playWhenReady -> return
            player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED ->
                if (player.playerError != null) return else PlaybackStateCompat.STATE_STOPPED
            player.isPlaying -> PlaybackStateCompat.STATE_PLAYING
            player.playWhenReady && player.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            else -> PlaybackStateCompat.STATE_PAUSED
        }
        setState(state)
    }

    /**
     * What the user picked to play it: the station itself, or the episode's podcast.
     */
    private fun selectableOf(item: Playable): UserSelectable? =
        if (item is PodcastEpisode) MyApplication.instance.daoSession.podcasts("id = ?", arrayOf(item.podcastId.toString())).firstOrNull()
        else item as Radio

    private fun startGamesPlay(item: Playable, success: Boolean) {
        val selectable = selectableOf(item) ?: return
        // Favorite status is read at the start and sent with the start record.
        val favorite = UserSelectedEntityQueries.isFavorite(MyApplication.instance.daoSession, selectable)
        val type = if (selectable is Podcast) GamePlayableType.PODCAST else GamePlayableType.RADIO
        val games = CountryRadiosApplication.instance.gamesRepository
        gamesPlay = GlobalScope.async(Dispatchers.IO) {
            games.registerPlayStarted(selectable.objectId, type, success, favorite)
        }
    }

    private fun endGamesPlay(fromError: Boolean) {
        val play = gamesPlay ?: return
        // Clearing the field first makes a second call, such as onStop after onPause, do nothing.
        gamesPlay = null
        val games = CountryRadiosApplication.instance.gamesRepository
        // Waits for the start registration; when it yields no item, no end is registered.
        GlobalScope.launch(Dispatchers.IO) { play.await()?.let { games.registerPlayEnded(it, fromError) } }
    }

    private fun stationFailed(station: Playable, isReachable: Boolean) {
        // Late answers are dropped: the user picked another station (compared by identity), or the
        // player no longer holds an error, as after a new play.
        if (playable !== station || player.playerError == null) return
        if (isReachable) {
            unavailableSound.playWarning { unavailableSound.release() }
            setState(PlaybackStateCompat.STATE_ERROR, R.string.media_station_not_available)
        } else {
            setState(PlaybackStateCompat.STATE_ERROR, R.string.media_no_connection)
        }
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // A new request first closes the previous play's games record and silences any warning
            // still playing.
            endGamesPlay(fromError = false)
            unavailableSound.stopWarning()
            val station = when (val id = MediaServiceMediaId.fromMediaSessionId(mediaId)) {
                is MediaServiceMediaId.RadioId -> Radio.get(id.id)
                is MediaServiceMediaId.EpisodeId -> PodcastEpisode.get(id.id)
                null -> null
            }
            // Set even when null, so onPlay then does nothing and a pending stationFailed for the
            // old station is ignored.
            playable = station
            // An id that does not parse, or names no stored station or episode, stops the player
            // and shows the not-available message.
            if (station == null) {
                player.stop()
                setState(PlaybackStateCompat.STATE_ERROR, R.string.media_station_not_available)
                return
            }
            session.setMetadata(if (station is Radio) MediaMetadataUtils.fromRadio(station) else MediaMetadataUtils.fromEpisode(station as PodcastEpisode))
            player.setMediaItem(MediaItem.fromUri(streamOf(station)))
            play()
        }

        override fun onPlay() {
            if (playable != null) play()
        }

        override fun onPause() {
            // No state is set here: the playWhenReady change reaches publishState, which reports
            // PAUSED for a ready player.
            player.pause()
            endGamesPlay(fromError = false)
        }

        override fun onStop() {
            player.stop()
            endGamesPlay(fromError = false)
            unavailableSound.stopWarning()
            // Set by hand because publishState stays silent for an idle player that still has
            // playWhenReady set.
            setState(PlaybackStateCompat.STATE_STOPPED)
            session.isActive = false
        }
    }

    private inner class PlayerListener : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) = publishState()

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = publishState()

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            publishState()
            if (!isPlaying) {
                playTime.stopAndSync()
                return
            }
            // Counting starts only when not muted; VolumeListener starts it later if the volume
            // comes back while playing.
            if (!muted) playTime.startTracking()
            val station = playable ?: return
            // Only the first play after play() reaches the recents, the games log and the start
            // event; a buffering stall that stops and resumes playing does not.
            if (startReported) return
            startReported = true
            selectableOf(station)?.let(userContent::addRecent)
            startGamesPlay(station, success = true)
            EventsHelper.sendEvent(this@MediaService2, "com.garlano.mytuner.events.PLAYABLE_START_SUCCESS")
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            val station = playable ?: return
            // A play already logged ends as failed; one that never started is logged as a failed
            // start, which the next endGamesPlay closes.
            if (startReported) endGamesPlay(fromError = true) else startGamesPlay(station, success = false)
            // Each error starts its own check; the answer is posted to the main looper and tested
            // there against the current station.
            reachability.verify(object : ReachabilityListener {
                override fun onNetworkReachableChanged(isReachable: Boolean) {
                    handler.post { stationFailed(station, isReachable) }
                }
            })
        }
    }

    /**
     * Muted playing is no listening: it does not count as play time.
     */
    private inner class VolumeListener : SystemSettingsContentObserver.VolumeListener {
        override fun onVolumeChanged(normalizedVolume: Float, increased: Boolean) {
            val wasMuted = muted
            muted = normalizedVolume == 0f
            // For example, volume going from 0.4 to 0 while playing gives wasMuted false and muted
            // true, so the count stops and syncs; going back to 0.4 restarts it. When not playing
            // only muted changes.
            if (!player.isPlaying || wasMuted == muted) return
            if (muted) playTime.stopAndSync() else playTime.startTracking()
        }
    }
}
