package com.garlano.ituner.media.service2.session

import android.support.v4.media.MediaMetadataCompat
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio

/**
 * The media session's metadata: what the service publishes for a station or an episode, and what the
 * screens read back from it.
 */
object MediaMetadataUtils {

    fun fromRadio(radio: Radio): MediaMetadataCompat = fromPlayable(radio, radio.subtitle)

    fun fromEpisode(episode: PodcastEpisode): MediaMetadataCompat = fromPlayable(episode, episode.description)

    /**
     * The media id key carries mediaID so that fromMetadataToId can parse it back. A station's
     * subtitle is its subtitle; an episode's is its description.
     */
    private fun fromPlayable(playable: Playable, subtitle: String): MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, playable.mediaID)
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, playable.title)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, playable.title)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, playable.imageURL)
        .build()

    /**
     * The playable that the metadata names, or null when there is none.
     */
    fun fromMetadataToId(metadata: MediaMetadataCompat?): MediaServiceMediaId? =
        MediaServiceMediaId.fromMediaSessionId(metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
}
