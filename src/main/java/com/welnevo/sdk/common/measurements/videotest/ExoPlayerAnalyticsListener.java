/*
 * Receives ExoPlayer analytics callbacks for a video test and turns some of them into named events
 * on the VideoTest given to the constructor. Each callback first logs its arguments under one tag.
 * A reporting callback then builds an attribute list from ListFactory.createList(mVideoTest). It
 * adds its own values and appends attributes from mVideoTest.eventTimeAttributes or
 * mVideoTest.loadAttributes. Finally it passes the list with an upper-case event name to
 * mVideoTest.sendEvent. Playing, error and video-size changes go straight to their own VideoTest
 * methods. Load and downstream-format callbacks appear in two overloads, one per parameter type
 * family, and both overloads of a pair emit the same event name.
 */
package com.welnevo.sdk.common.measurements.videotest;

import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welnevo.AnalyticsEvent;
import com.welnevo.ListFactory;
import com.welnevo.Logger2;
import com.welnevo.VideoTest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener$LoadEventInfo;
import com.google.android.exoplayer2.source.MediaSourceEventListener$MediaLoadData;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class ExoPlayerAnalyticsListener implements AnalyticsListener, Serializable {

    /**
     * First argument to every Logger2.log call in this class, so all trace lines from the listener
     * can be filtered by one string.
     */
    private static final String TAG = "ExoPlayerAnalyticsListener";

    /**
     * Fixes the version of the serialized form. Changing it makes streams written with the old
     * value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 387481748713984153L;

    /**
     * The only instance state: the test that receives every event and state change. It is not
     * transient, so Java serialization writes it along with the listener. That fails with
     * NotSerializableException unless the referenced object can itself be serialized. It is
     * assigned only in the constructor.
     */
    private VideoTest mVideoTest;

    public ExoPlayerAnalyticsListener(@NonNull VideoTest videoTest) {
        mVideoTest = videoTest;
    }

    /**
     * Logged only; audio attribute changes never become events.
     */
    @Override
    public void onAudioAttributesChanged(EventTime eventTime,
            AudioAttributes audioAttributes) {
        // Reading eventTime.realtimeMs dereferences eventTime, so a null eventTime throws here.
        // String concatenation turns a null audioAttributes into the text "null".
        Logger2.log(TAG, "onAudioAttributesChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], audioAttributes = [" + audioAttributes + ']');
    }

    @Override
    public void onSkipSilenceEnabledChanged(EventTime eventTime,
            boolean skipSilenceEnabled) {
        // Unlike most callbacks here, this concatenates the whole EventTime, so the log shows its
        // toString rather than just realtimeMs.
        Logger2.log(TAG, "onSkipSilenceEnabledChanged() called with: eventTime = ["
                + eventTime + "], skipSilenceEnabled = [" + skipSilenceEnabled + ']');
    }

    public void onAudioSessionId(EventTime eventTime, int audioSessionId) {
        Logger2.log(TAG, "onAudioSessionId() called with: eventTime = ["
                + eventTime.realtimeMs + "], audioSessionId = [" + audioSessionId + "]");
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime,
            int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // Underruns are logged but not reported, so the test's events carry no audio-stall data
        // from this callback.
        Logger2.log(TAG, "onAudioUnderrun() called with: eventTime = ["
                + eventTime.realtimeMs + "], bufferSize = [" + bufferSize + "], bufferSizeMs = [" + bufferSizeMs + "], elapsedSinceLastFeedMs = [" + elapsedSinceLastFeedMs + "]");
    }

    /**
     * Reports BANDWIDTH_ESTIMATE with the three values exactly as ExoPlayer supplies them; nothing
     * is derived, rounded or filtered here.
     */
    @Override
    public void onBandwidthEstimate(EventTime eventTime,
            int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        Logger2.log(TAG, "onBandwidthEstimate() called with: eventTime = ["
                + eventTime.realtimeMs + "], totalLoadTimeMs = [" + totalLoadTimeMs + "], totalBytesLoaded = [" + totalBytesLoaded + "], bitrateEstimate = [" + bitrateEstimate + "]");

        // Every reporting callback starts from the list returned by
        // ListFactory.createList(mVideoTest). Anything that list already holds stays ahead of the
        // attributes added below.
        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.add(new AnalyticsEvent.EventAttribute("TOTAL_LOAD_TIME_MS", totalLoadTimeMs));
        attributes.add(new AnalyticsEvent.EventAttribute("TOTAL_BYTES_LOADED", totalBytesLoaded));
        attributes.add(new AnalyticsEvent.EventAttribute("BITRATE_ESTIMATE", bitrateEstimate));
        // Event-time attributes go after the callback-specific ones, the same order the other
        // callbacks here use when they add values of their own.
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("BANDWIDTH_ESTIMATE", attributes);
    }

    /**
     * Generic decoder enable and disable callbacks are logged only; their decoder counters are not
     * reported.
     */
    @Override
    public void onDecoderDisabled(EventTime eventTime, int trackType,
            DecoderCounters decoderCounters) {
        Logger2.log(TAG, "onDecoderDisabled() called with: eventTime = ["
                + eventTime.realtimeMs + "], trackType = [" + trackType + "], decoderCounters = [" + decoderCounters + "]");
    }

    @Override
    public void onDecoderEnabled(EventTime eventTime, int trackType,
            DecoderCounters decoderCounters) {
        Logger2.log(TAG, "onDecoderEnabled() called with: eventTime = ["
                + eventTime.realtimeMs + "], trackType = [" + trackType + "], decoderCounters = [" + decoderCounters + "]");
    }

    /**
     * Only video decoders are reported; audio and other track types stop after the log line. The
     * name DECODER_INITIALIZED differs from the VIDEO_DECODER_INITIALIZED sent by
     * onVideoDecoderInitialized. A receiver can therefore tell which callback produced an event
     * even when both carry the same decoder name.
     */
    @Override
    public void onDecoderInitialized(EventTime eventTime, int trackType,
            String decoderName, long initializationDurationMs) {
        Logger2.log(TAG, "onDecoderInitialized() called with: eventTime = ["
                + eventTime.realtimeMs + "], trackType = [" + trackType + "], decoderName = [" + decoderName + "], initializationDurationMs = [" + initializationDurationMs + "]");

        // Compares the int track type against C.TRACK_TYPE_VIDEO. For example, a decoder with
        // C.TRACK_TYPE_AUDIO is logged above but sends nothing.
        if (trackType == C.TRACK_TYPE_VIDEO) {
            List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
            attributes.add(new AnalyticsEvent.EventAttribute("DECODER_NAME", decoderName));
            attributes.add(new AnalyticsEvent.EventAttribute("INITIALIZATION_DURATION_MS", initializationDurationMs));
            attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

            mVideoTest.sendEvent("DECODER_INITIALIZED", attributes);
        }
    }

    /**
     * Uses the same video-only filter as onDecoderInitialized. The event carries the format as
     * expanded by mVideoTest.formatAttributes, followed by the event-time attributes.
     */
    @Override
    public void onDecoderInputFormatChanged(EventTime eventTime, int trackType,
            Format format) {
        Logger2.log(TAG, "onDecoderInputFormatChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], trackType = [" + trackType + "], format = [" + format + "]");

        if (trackType == C.TRACK_TYPE_VIDEO) {
            List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
            attributes.addAll(mVideoTest.formatAttributes(format));
            attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

            mVideoTest.sendEvent("DECODER_INPUT_FORMAT_CHANGED", attributes);
        }
    }

    /**
     * DRM key and session callbacks, including the error callback below, are logged only and never
     * reach the test.
     */
    @Override
    public void onDrmKeysLoaded(
            EventTime eventTime) {
        Logger2.log(TAG, "onDrmKeysLoaded() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    @Override
    public void onDrmKeysRemoved(
            EventTime eventTime) {
        Logger2.log(TAG, "onDrmKeysRemoved() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    @Override
    public void onDrmKeysRestored(
            EventTime eventTime) {
        Logger2.log(TAG, "onDrmKeysRestored() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    @Override
    public void onDrmSessionAcquired(
            EventTime eventTime) {
        Logger2.log(TAG, "onDrmSessionAcquired() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    /**
     * The exception is logged through its toString but is not passed to playerError or sendEvent.
     */
    @Override
    public void onDrmSessionManagerError(
            EventTime eventTime,
            Exception error) {
        Logger2.log(TAG, "onDrmSessionManagerError() called with: eventTime = ["
                + eventTime.realtimeMs + "], error = [" + error + "]");
    }

    @Override
    public void onDrmSessionReleased(
            EventTime eventTime) {
        Logger2.log(TAG, "onDrmSessionReleased() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    /**
     * elapsedMs stays in the log and the event carries only the count. A receiver can total
     * dropped frames but cannot work out a rate such as 12 frames over 2000 ms.
     */
    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int count,
            long elapsedMs) {
        Logger2.log(TAG, "onDroppedVideoFrames() called with: eventTime = ["
                + eventTime.realtimeMs + "], droppedFrames = [" + count + "], elapsedMs = [" + elapsedMs + "]");

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.add(new AnalyticsEvent.EventAttribute("DROPPED_FRAMES", count));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("DROPPED_VIDEO_FRAMES", attributes);
    }

    /**
     * Passes the playing flag to mVideoTest.playingChanged instead of building attributes here, so
     * any reaction to play and pause lives in VideoTest.
     */
    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        Logger2.log(TAG, "onIsPlayingChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], isPlaying = [" + isPlaying + "]");

        mVideoTest.playingChanged(isPlaying, eventTime);
    }

    /**
     * Sends LOADING_CHANGED on both true and false transitions, with the flag under IS_LOADING.
     */
    @Override
    public void onLoadingChanged(EventTime eventTime, boolean isLoading) {
        Logger2.log(TAG, "onLoadingChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], isLoading = [" + isLoading + "]");

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.add(new AnalyticsEvent.EventAttribute("IS_LOADING", isLoading));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("LOADING_CHANGED", attributes);
    }

    /**
     * All attributes come from mVideoTest.loadAttributes, which also receives the event time, so
     * no separate eventTimeAttributes call is made.
     */
    @Override
    public void onLoadStarted(EventTime eventTime,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Logger2.log(TAG, "onLoadStarted() called with: eventTime = [" + eventTime
                + "], loadEventInfo = [" + loadEventInfo + "], mediaLoadData = ["
                + mediaLoadData + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.loadAttributes(loadEventInfo, mediaLoadData, eventTime));

        mVideoTest.sendEvent("LOAD_STARTED", attributes);
    }

    public void onLoadStarted(EventTime eventTime,
            MediaSourceEventListener$LoadEventInfo loadEventInfo,
            MediaSourceEventListener$MediaLoadData mediaLoadData) {
        Logger2.log(TAG, "onLoadStarted() called with: eventTime = [" + eventTime
                + "], loadEventInfo = [" + loadEventInfo + "], mediaLoadData = ["
                + mediaLoadData + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.loadAttributes(loadEventInfo, mediaLoadData, eventTime));

        mVideoTest.sendEvent("LOAD_STARTED", attributes);
    }

    /**
     * Sends the same attribute set as LOAD_STARTED; only the event name LOAD_CANCELED tells the
     * two apart.
     */
    @Override
    public void onLoadCanceled(EventTime eventTime,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Logger2.log(TAG, "onLoadCanceled() called with: eventTime = [" + eventTime
                + "], loadEventInfo = [" + loadEventInfo + "], mediaLoadData = ["
                + mediaLoadData + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.loadAttributes(loadEventInfo, mediaLoadData, eventTime));

        mVideoTest.sendEvent("LOAD_CANCELED", attributes);
    }

    /**
     * Mirrors the LoadEventInfo overload of onLoadCanceled and sends the same LOAD_CANCELED event.
     */
    public void onLoadCanceled(EventTime eventTime,
            MediaSourceEventListener$LoadEventInfo loadEventInfo,
            MediaSourceEventListener$MediaLoadData mediaLoadData) {
        Logger2.log(TAG, "onLoadCanceled() called with: eventTime = [" + eventTime
                + "], loadEventInfo = [" + loadEventInfo + "], mediaLoadData = ["
                + mediaLoadData + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.loadAttributes(loadEventInfo, mediaLoadData, eventTime));

        mVideoTest.sendEvent("LOAD_CANCELED", attributes);
    }

    /**
     * Sends LOAD_COMPLETED with the attribute set used by the start and cancel events, so a
     * receiver can pair them by their load attributes.
     */
    @Override
    public void onLoadCompleted(EventTime eventTime,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Logger2.log(TAG, "onLoadCompleted() called with: eventTime = [" + eventTime
                + "], loadEventInfo = [" + loadEventInfo + "], mediaLoadData = ["
                + mediaLoadData + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.loadAttributes(loadEventInfo, mediaLoadData, eventTime));

        mVideoTest.sendEvent("LOAD_COMPLETED", attributes);
    }

    /**
     * Mirrors the LoadEventInfo overload of onLoadCompleted; keep the two bodies in step.
     */
    public void onLoadCompleted(EventTime eventTime,
            MediaSourceEventListener$LoadEventInfo loadEventInfo,
            MediaSourceEventListener$MediaLoadData mediaLoadData) {
        Logger2.log(TAG, "onLoadCompleted() called with: eventTime = [" + eventTime
                + "], loadEventInfo = [" + loadEventInfo + "], mediaLoadData = ["
                + mediaLoadData + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.loadAttributes(loadEventInfo, mediaLoadData, eventTime));

        mVideoTest.sendEvent("LOAD_COMPLETED", attributes);
    }

    /**
     * Appends EXCEPTION and CANCELED after the load attributes. EXCEPTION holds the IOException
     * object itself, not its message, so its rendering depends on EventAttribute. wasCanceled is
     * ExoPlayer's flag for whether the load was canceled because of this error.
     */
    @Override
    public void onLoadError(EventTime eventTime,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
            boolean wasCanceled) {
        Logger2.log(TAG, "onLoadError() called with: eventTime = [" + eventTime
                + "], loadEventInfo = [" + loadEventInfo + "], mediaLoadData = ["
                + mediaLoadData + "], error = [" + error + "], wasCanceled = ["
                + wasCanceled + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.loadAttributes(loadEventInfo, mediaLoadData, eventTime));
        attributes.add(new AnalyticsEvent.EventAttribute("EXCEPTION", error));
        attributes.add(new AnalyticsEvent.EventAttribute("CANCELED", wasCanceled));

        mVideoTest.sendEvent("LOAD_ERROR", attributes);
    }

    /**
     * Mirrors the LoadEventInfo overload of onLoadError, attribute for attribute, and sends the
     * same LOAD_ERROR event.
     */
    public void onLoadError(EventTime eventTime,
            MediaSourceEventListener$LoadEventInfo loadEventInfo,
            MediaSourceEventListener$MediaLoadData mediaLoadData, IOException error,
            boolean wasCanceled) {
        Logger2.log(TAG, "onLoadError() called with: eventTime = [" + eventTime
                + "], loadEventInfo = [" + loadEventInfo + "], mediaLoadData = ["
                + mediaLoadData + "], error = [" + error + "], wasCanceled = ["
                + wasCanceled + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.loadAttributes(loadEventInfo, mediaLoadData, eventTime));
        attributes.add(new AnalyticsEvent.EventAttribute("EXCEPTION", error));
        attributes.add(new AnalyticsEvent.EventAttribute("CANCELED", wasCanceled));

        mVideoTest.sendEvent("LOAD_ERROR", attributes);
    }

    public void onMediaPeriodCreated(EventTime eventTime) {
        Logger2.log(TAG, "onMediaPeriodCreated() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    /**
     * Logged only, like onMediaPeriodCreated.
     */
    public void onMediaPeriodReleased(EventTime eventTime) {
        Logger2.log(TAG, "onMediaPeriodReleased() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    /**
     * Logged only; reading start sends no event.
     */
    public void onReadingStarted(EventTime eventTime) {
        Logger2.log(TAG, "onReadingStarted() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    /**
     * Calls metadata.toString() explicitly, so a null metadata throws NullPointerException here.
     * In the other callbacks, concatenated null objects just print "null".
     */
    @Override
    public void onMetadata(EventTime eventTime,
            Metadata metadata) {
        Logger2.log(TAG, "onMetadata() called with: eventTime = ["
                + eventTime.realtimeMs + "], metadata = [" + metadata.toString() + "]");
    }

    /**
     * Sends speed and pitch as floats read straight from PlaybackParameters. Normal playback, for
     * example, gives PLAYBACK_SPEED 1.0 and PLAYBACK_PITCH 1.0.
     */
    @Override
    public void onPlaybackParametersChanged(
            EventTime eventTime,
            PlaybackParameters playbackParameters) {
        Logger2.log(TAG, "onPlaybackParametersChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], playbackParameters = [" + playbackParameters + "]");

        float speed = playbackParameters.speed;
        float pitch = playbackParameters.pitch;
        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.add(new AnalyticsEvent.EventAttribute("PLAYBACK_SPEED", speed));
        attributes.add(new AnalyticsEvent.EventAttribute("PLAYBACK_PITCH", pitch));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("PLAYBACK_PARAMETERS_CHANGED", attributes);
    }

    /**
     * Hands off to mVideoTest.playerError with the code 1 and the event time. The exception itself
     * reaches only the log.
     */
    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
        Logger2.log(TAG, "onPlayerError() called with: eventTime = ["
                + eventTime.realtimeMs + "], error = [" + error + "]");

        mVideoTest.playerError(1, eventTime);
    }

    /**
     * Forwards PlaybackException.errorCode, ExoPlayer's integer code for the failure, to
     * mVideoTest.playerError together with the event time.
     */
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        Logger2.log(TAG, "onPlayerError() called with: eventTime = ["
                + eventTime.realtimeMs + "], error = [" + error + "]");

        mVideoTest.playerError(error.errorCode, eventTime);
    }

    /**
     * Sends the raw playback state int under STATE; for example, Player.STATE_READY arrives as 3.
     * No mapping to names happens here.
     */
    @Override
    public void onPlaybackStateChanged(EventTime eventTime,
            int state) {
        Logger2.log(TAG, "onPlaybackStateChanged() called with: eventTime = ["
                + eventTime + "], state = [" + state + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.add(new AnalyticsEvent.EventAttribute("STATE", state));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("PLAYBACK_STATE_CHANGED", attributes);
    }

    /**
     * playWhenReady and its change reason are logged only.
     */
    @Override
    public void onPlayWhenReadyChanged(EventTime eventTime,
            boolean playWhenReady, int reason) {
        Logger2.log(TAG, "onPlayWhenReadyChanged() called with: eventTime = ["
                + eventTime + "], playWhenReady = [" + playWhenReady + "], reason = [" + reason + ']');
    }

    /**
     * The suppression reason is logged only; suppressed playback sends no event of its own.
     */
    @Override
    public void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {
        Logger2.log(TAG, "onPlaybackSuppressionReasonChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], playbackSuppressionReason = [" + playbackSuppressionReason + ']');
    }

    /**
     * Sends PLAYER_STATE_CHANGED with only the playback state, under the same STATE key used by
     * PLAYBACK_STATE_CHANGED. playWhenReady reaches only the log.
     */
    @Override
    public void onPlayerStateChanged(EventTime eventTime,
            boolean playWhenReady, int playbackState) {
        Logger2.log(TAG, "onPlayerStateChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], playWhenReady = [" + playWhenReady + "], playbackState = [" + playbackState + "]");

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.add(new AnalyticsEvent.EventAttribute("STATE", playbackState));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("PLAYER_STATE_CHANGED", attributes);
    }

    /**
     * Forwards ExoPlayer's discontinuity reason int unchanged as REASON, followed by the
     * event-time attributes.
     */
    @Override
    public void onPositionDiscontinuity(EventTime eventTime, int reason) {
        Logger2.log(TAG, "onPositionDiscontinuity() called with: eventTime = ["
                + eventTime.realtimeMs + "], reason = [" + reason + "]");

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.add(new AnalyticsEvent.EventAttribute("REASON", reason));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("POSITION_DISCONTINUITY", attributes);
    }

    public void onRenderedFirstFrame(EventTime eventTime,
            @Nullable Surface surface) {
        Logger2.log(TAG, "onRenderedFirstFrame() called with: eventTime = ["
                + eventTime.realtimeMs + "], surface = [" + surface + "]");

        mVideoTest.sendEvent("RENDERED_FIRST_FRAME", mVideoTest.eventTimeAttributes(eventTime));
    }

    /**
     * Repeat mode is logged only.
     */
    @Override
    public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {
        Logger2.log(TAG, "onRepeatModeChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], repeatMode = [" + repeatMode + "]");
    }

    /**
     * Seek completion and seek start are logged only, with nothing beyond their event times.
     */
    @Override
    public void onSeekProcessed(EventTime eventTime) {
        Logger2.log(TAG, "onSeekProcessed() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    @Override
    public void onSeekStarted(EventTime eventTime) {
        Logger2.log(TAG, "onSeekStarted() called with: eventTime = ["
                + eventTime.realtimeMs + "]");
    }

    /**
     * Shuffle mode is logged only.
     */
    @Override
    public void onShuffleModeChanged(EventTime eventTime, boolean shuffleModeEnabled) {
        Logger2.log(TAG, "onShuffleModeChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], shuffleModeEnabled = [" + shuffleModeEnabled + "]");
    }

    /**
     * Surface size is logged only; the size the test receives comes from onVideoSizeChanged.
     */
    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width,
            int height) {
        Logger2.log(TAG, "onSurfaceSizeChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], width = [" + width + "], height = [" + height + "]");
    }

    /**
     * Timeline changes are logged only, with their raw reason int.
     */
    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        Logger2.log(TAG, "onTimelineChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], reason = [" + reason + "]");
    }

    /**
     * Track groups and selections print through their toString; nothing is sent.
     */
    @Override
    public void onTracksChanged(EventTime eventTime,
            TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Logger2.log(TAG, "onTracksChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], trackGroups = [" + trackGroups + "], trackSelections = [" + trackSelections + "]");
    }

    /**
     * Audio decoder initialization is logged only, unlike its video counterpart, which sends an
     * event.
     */
    @Override
    public void onAudioDecoderInitialized(EventTime eventTime,
            String decoderName, long initializationDurationMs) {
        Logger2.log(TAG, "onAudioDecoderInitialized() called with: eventTime = ["
                + eventTime + "], decoderName = [" + decoderName + "], initializationDurationMs = [" + initializationDurationMs + ']');
    }

    /**
     * Audio renderer enable and disable are logged only, along with their counters.
     */
    @Override
    public void onAudioDisabled(EventTime eventTime,
            DecoderCounters decoderCounters) {
        Logger2.log(TAG, "onAudioDisabled() called with: eventTime = ["
                + eventTime + "], counters = [" + decoderCounters + ']');
    }

    @Override
    public void onAudioEnabled(EventTime eventTime,
            DecoderCounters decoderCounters) {
        Logger2.log(TAG, "onAudioEnabled() called with: eventTime = [" + eventTime
                + "], counters = [" + decoderCounters + ']');
    }

    /**
     * Audio input formats are logged only; only video formats go through formatAttributes in the
     * video-specific callbacks.
     */
    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format) {
        Logger2.log(TAG, "onAudioInputFormatChanged() called with: eventTime = ["
                + eventTime + "], format = [" + format + ']');
    }

    /**
     * Logged only; playoutStartSystemTimeMs is not reported.
     */
    @Override
    public void onAudioPositionAdvancing(EventTime eventTime,
            long playoutStartSystemTimeMs) {
        Logger2.log(TAG, "onAudioPositionAdvancing() called with: eventTime = ["
                + eventTime + "], playoutStartSystemTimeMs = [" + playoutStartSystemTimeMs + "]");
    }

    public void onDownstreamFormatChanged(EventTime eventTime,
            MediaSourceEventListener$MediaLoadData mediaLoadData) {
        Logger2.log(TAG, "onDownstreamFormatChanged() called with: eventTime = ["
                + eventTime + "], mediaLoadData = [" + mediaLoadData + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.formatAttributes(mediaLoadData.trackFormat));
        attributes.add(new AnalyticsEvent.EventAttribute("TRACK_TYPE", mediaLoadData.trackType));
        attributes.add(new AnalyticsEvent.EventAttribute("MEDIA_START_TIME_MS", mediaLoadData.mediaStartTimeMs));
        attributes.add(new AnalyticsEvent.EventAttribute("MEDIA_END_TIME_MS", mediaLoadData.mediaEndTimeMs));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("DOWNSTREAM_FORMAT_CHANGED", attributes);
    }

    /**
     * Reports format changes for every track type, not just video, and records which one under
     * TRACK_TYPE. Start and end times pass through unchanged, so an ExoPlayer C.TIME_UNSET arrives
     * as that sentinel rather than being filtered out.
     */
    @Override
    public void onDownstreamFormatChanged(EventTime eventTime,
            MediaLoadData mediaLoadData) {
        Logger2.log(TAG, "onDownstreamFormatChanged() called with: eventTime = ["
                + eventTime + "], mediaLoadData = [" + mediaLoadData + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        // Format attributes come first, then track type and media times, and event-time attributes
        // last.
        attributes.addAll(mVideoTest.formatAttributes(mediaLoadData.trackFormat));
        attributes.add(new AnalyticsEvent.EventAttribute("TRACK_TYPE", mediaLoadData.trackType));
        attributes.add(new AnalyticsEvent.EventAttribute("MEDIA_START_TIME_MS", mediaLoadData.mediaStartTimeMs));
        attributes.add(new AnalyticsEvent.EventAttribute("MEDIA_END_TIME_MS", mediaLoadData.mediaEndTimeMs));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("DOWNSTREAM_FORMAT_CHANGED", attributes);
    }

    /**
     * Sends every call unfiltered, since this callback is already video-specific. It carries the
     * same two attributes as DECODER_INITIALIZED under a distinct event name.
     */
    @Override
    public void onVideoDecoderInitialized(EventTime eventTime,
            String decoderName, long initializationDurationMs) {
        Logger2.log(TAG, "onVideoDecoderInitialized() called with: eventTime = ["
                + eventTime + "], decoderName = [" + decoderName + "], initializationDurationMs = [" + initializationDurationMs + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.add(new AnalyticsEvent.EventAttribute("DECODER_NAME", decoderName));
        attributes.add(new AnalyticsEvent.EventAttribute("INITIALIZATION_DURATION_MS", initializationDurationMs));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("VIDEO_DECODER_INITIALIZED", attributes);
    }

    /**
     * Video renderer enable and disable are logged only, along with their counters.
     */
    @Override
    public void onVideoDisabled(EventTime eventTime,
            DecoderCounters decoderCounters) {
        Logger2.log(TAG, "onVideoDisabled() called with: eventTime = ["
                + eventTime + "], counters = [" + decoderCounters + ']');
    }

    @Override
    public void onVideoEnabled(EventTime eventTime,
            DecoderCounters decoderCounters) {
        Logger2.log(TAG, "onVideoEnabled() called with: eventTime = [" + eventTime + "], counters = [" + decoderCounters + ']');
    }

    /**
     * Sends the total offset and the frame count separately; no per-frame average is computed
     * here. For example, 150000 us over 10 frames means 15000 us per frame, which a receiver must
     * divide out itself.
     */
    @Override
    public void onVideoFrameProcessingOffset(EventTime eventTime,
            long totalProcessingOffsetUs, int frameCount) {
        Logger2.log(TAG, "onVideoFrameProcessingOffset() called with: eventTime = ["
                + eventTime + "], totalProcessingOffsetUs = [" + totalProcessingOffsetUs + "], frameCount = [" + frameCount + "]");

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.add(new AnalyticsEvent.EventAttribute("TOTAL_PROCESSING_OFFSET_US", totalProcessingOffsetUs));
        attributes.add(new AnalyticsEvent.EventAttribute("FRAME_COUNT", frameCount));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("VIDEO_FRAME_PROCESSING_OFFSET", attributes);
    }

    /**
     * Sends every video input format change. It uses the same attribute layout as
     * DECODER_INPUT_FORMAT_CHANGED under a different event name.
     */
    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
        Logger2.log(TAG, "onVideoInputFormatChanged() called with: eventTime = ["
                + eventTime + "], format = [" + format + ']');

        List<AnalyticsEvent.EventAttribute> attributes = ListFactory.createList(mVideoTest);
        attributes.addAll(mVideoTest.formatAttributes(format));
        attributes.addAll(mVideoTest.eventTimeAttributes(eventTime));

        mVideoTest.sendEvent("VIDEO_INPUT_FORMAT_CHANGED", attributes);
    }

    /**
     * Forwards only width and height to mVideoTest.videoSizeChanged; the rotation and pixel aspect
     * ratio stay in the log.
     */
    @Override
    public void onVideoSizeChanged(EventTime eventTime,
            int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        Logger2.log(TAG, "onVideoSizeChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], width = [" + width + "], height = ["
                + height + "], unappliedRotationDegrees = [" + unappliedRotationDegrees
                + "], pixelWidthHeightRatio = [" + pixelWidthHeightRatio + "]");

        mVideoTest.videoSizeChanged(width, height);
    }

    /**
     * Volume changes are logged only and never reach the test.
     */
    @Override
    public void onVolumeChanged(EventTime eventTime, float volume) {
        Logger2.log(TAG, "onVolumeChanged() called with: eventTime = ["
                + eventTime.realtimeMs + "], volume = [" + volume + "]");
    }
}
