/*
 * Passes the stream URL through unchanged, a StreamModifier that rewrites nothing.
 */
package com.garlano.ituner.media.service2.dependencies.radiobroadcasters

class NoopModifier : StreamModifier {
    override fun modifyStream(streamToPlay: String) = streamToPlay
}
