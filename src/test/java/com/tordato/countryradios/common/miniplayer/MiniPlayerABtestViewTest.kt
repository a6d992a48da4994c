/*
 * Feeds a bare MiniPlayerABtestView the metadata and playback states a media session would send.
 * After each update it checks the title, subtitle, play icon, error view and playable group. The
 * view sits alone in a plain AppCompatActivity, so no screen of the app takes part.
 */
package com.tordato.countryradios.common.miniplayer

import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.R
import com.tordato.countryradios.awaitMain
import com.tordato.countryradios.installManifestProviders
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The mini player shows what a host feeds it from the media session: the station, and its playing,
 * paused or failed state.
 */
@RunWith(RobolectricTestRunner::class)
class MiniPlayerABtestViewTest {

    @Test
    fun showsTheSessionsStationAndState() {
        installManifestProviders()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val activity = host.get()
        val miniPlayer = MiniPlayerABtestView(activity).also { activity.setContentView(it) }
        // Each state uses position 0 and speed 1; only the state itself differs between the
        // updates.
        fun state(state: Int) = PlaybackStateCompat.Builder().setState(state, 0, 1f).build()

        miniPlayer.updateMetadata(MediaMetadataUtils.fromRadio(Radio(1, "Radio A", "", "http://localhost/a", "98.5 FM", 1, null, null)))
        miniPlayer.updatePlaybackState(state(PlaybackStateCompat.STATE_PLAYING))
        assertEquals("Radio A", miniPlayer.tvTitle.text.toString())
        assertEquals("98.5 FM", miniPlayer.tvSubtitle.text.toString())
        assertEquals(View.VISIBLE, miniPlayer.hasPlayableGroup.visibility)
        // While playing, the button shows the pause icon; once paused, it shows the play icon.
        assertEquals(R.drawable.icon_player_pause, shadowOf(miniPlayer.ibIconPlay.drawable).createdFromResId)

        miniPlayer.updatePlaybackState(state(PlaybackStateCompat.STATE_PAUSED))
        assertEquals(R.drawable.icon_player_play, shadowOf(miniPlayer.ibIconPlay.drawable).createdFromResId)

        miniPlayer.updatePlaybackState(state(PlaybackStateCompat.STATE_ERROR))
        // The error view appears through work posted to the main looper, so the test runs the
        // looper until the view shows, for up to ten seconds.
        awaitMain { activity.findViewById<View>(R.id.tv_player_error).visibility == View.VISIBLE }

        miniPlayer.updateMetadata(null)
        assertEquals(View.GONE, miniPlayer.hasPlayableGroup.visibility)
        // The host activity is ended before the idle below, so its stop is what that idle lets
        // through.
        host.pause().stop().destroy()
        // The process leaves the foreground a moment after its last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
