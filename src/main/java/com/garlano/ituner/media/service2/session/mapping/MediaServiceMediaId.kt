package com.garlano.ituner.media.service2.session.mapping

/**
 * What the media session plays, named by the media id that its items and metadata carry: "radio/<id>"
 * or "episode/<id>", as Radio.mediaID and PodcastEpisode.mediaID give them.
 */
sealed class MediaServiceMediaId {

    abstract fun toMediaSessionId(): String

    /**
     * Compares the formatted string, so a null mediaId gives false.
     */
    fun equalsMediaId(mediaId: String?): Boolean = toMediaSessionId() == mediaId

    data class RadioId(val id: Long) : MediaServiceMediaId() {
        override fun toMediaSessionId() = "radio/$id"
    }

    data class EpisodeId(val id: Long) : MediaServiceMediaId() {
        override fun toMediaSessionId() = "episode/$id"
    }

    companion object {
        /**
         * The id that a media id names, or null for one that names no station or episode.
         */
        fun fromMediaSessionId(mediaId: String?): MediaServiceMediaId? {
            // The number after the first slash: "radio/12" gives 12. A null id, or a non-number
            // such as "radio/x", gives null.
            val id = mediaId?.substringAfter('/')?.toLongOrNull() ?: return null
            // The prefix before the first slash. A bare "12" has no prefix, so it gives null, as
            // does "podcast/3".
            return when (mediaId.substringBefore('/')) {
                "radio" -> RadioId(id)
                "episode" -> EpisodeId(id)
                else -> null
            }
        }
    }
}
