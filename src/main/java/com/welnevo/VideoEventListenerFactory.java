/*
 * Picks one of two player video event listener classes based on VersionInfo and wraps the given
 * callback in the chosen listener.
 */
package com.welnevo;

import com.welnevo.sdk.common.measurements.videotest.customexoplayer.PlayerVideoEventListenerFactory$getPlayerVideoEventListener214$1;
import com.welnevo.sdk.common.measurements.videotest.customexoplayer.PlayerVideoEventListenerFactory$getPlayerVideoEventListenerBelow214$1;

import kotlin.jvm.functions.Function0;

public final class VideoEventListenerFactory {
    public final VersionInfo versionInfo;

    public VideoEventListenerFactory(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    /**
     * Returns Object, so callers must cast the result to the listener type they expect.
     */
    public final Object createListener(Function0 callback) {
        if (versionInfo.isVersionBelow214()) {
            Logger.debug("PlayerVideoEventListenerFactory", new Object[]{"Using getPlayerVideoEventListenerBelow214"});
            return new PlayerVideoEventListenerFactory$getPlayerVideoEventListenerBelow214$1(callback);
        }
        Logger.debug("PlayerVideoEventListenerFactory", new Object[]{"Using getPlayerVideoEventListener214"});
        return new PlayerVideoEventListenerFactory$getPlayerVideoEventListener214$1(callback);
    }
}
