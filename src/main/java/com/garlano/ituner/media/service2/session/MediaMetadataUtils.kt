package com.garlano.ituner.media.service2.session

import android.support.v4.media.MediaMetadataCompat
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Radio

/**
 * The media session's metadata: what the service publishes for a station, and what the screens read
 * back from it.
 */
object MediaMetadataUtils {

    fun fromRadio(radio: Radio): MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, radio.mediaID)
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, radio.title)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, radio.title)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, radio.subtitle)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, radio.imageURL)
        .build()

    /**
     * The playable that the metadata names, or null when there is none.
     */
    fun fromMetadataToId(metadata: MediaMetadataCompat?): MediaServiceMediaId? =
        MediaServiceMediaId.fromMediaSessionId(metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
}
