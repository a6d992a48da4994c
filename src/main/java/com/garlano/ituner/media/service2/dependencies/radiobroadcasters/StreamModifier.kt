package com.garlano.ituner.media.service2.dependencies.radiobroadcasters

/**
 * ## Radio Broadcasters Specifics - Stream modifiers
 * */
interface StreamModifier {
    /** Modify the Uri [streamToPlay] to play raw.
     * @return the modified Uri [streamToPlay] */
    fun modifyStream(streamToPlay: String) : String
}
