/*
 * A mutable holder for video playback metrics. It is created with every field at zero and filled
 * in field by field. toString prints all seven fields under the label VideoFullInfo.
 */
package com.welnevo;

public final
class VideoMetrics {
    public double initialBufferTime;

    public double stallingRatio;

    public double videoPlayDuration;

    public double videoBitrate;

    public int videoResolution;

    public int videoCode;

    public int videoCodeProfile;

    public
    VideoMetrics() {
    }

    @Override
    public final
    String toString() {

        return "VideoFullInfo{initialBufferTime=" + this.initialBufferTime + ", stallingRatio=" + this.stallingRatio + ", videoPlayDuration=" + this.videoPlayDuration + ", videoBitrate=" + this.videoBitrate + ", videoResolution=" + this.videoResolution + ", videoCode=" + this.videoCode + ", videoCodeProfile=" + this.videoCodeProfile + '}';
    }
}
