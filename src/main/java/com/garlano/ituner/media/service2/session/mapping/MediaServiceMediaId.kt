package com.garlano.ituner.media.service2.session.mapping

/**
 * What the media session plays, named by the media id that its items and metadata carry: "radio/<id>",
 * as Radio.mediaID gives it.
 */
sealed class MediaServiceMediaId {

    abstract fun toMediaSessionId(): String

    fun equalsMediaId(mediaId: String?): Boolean = toMediaSessionId() == mediaId

    data class RadioId(val id: Long) : MediaServiceMediaId() {
        override fun toMediaSessionId() = "radio/$id"
    }

    companion object {
        /**
         * The id that a media id names, or null for one that names no station.
         */
        fun fromMediaSessionId(mediaId: String?): MediaServiceMediaId? {
            val id = mediaId?.removePrefix("radio/")?.takeIf { it != mediaId }?.toLongOrNull()
            return id?.let(::RadioId)
        }
    }
}
