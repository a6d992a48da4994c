/*
 * Holds a fixed set of numeric and boolean settings as one immutable value that can be compared,
 * copied and written through Java object serialization as a single unit.
 */
package com.welnevo

import java.io.Serializable

/**
 * All twenty-one properties are non-null vals with no defaults, so callers must supply every
 * value. The data class derives equals, hashCode and copy from all of them.
 */
data class AdaptiveConfig(
    val minDurationForQualityIncreaseMs: Int,
    val maxDurationForQualityDecreaseMs: Int,
    val minDurationToRetainAfterDiscardMs: Int,
    val bandwidthFraction: Float,
    val initialBitrateEstimate: Long,
    val slidingWindowMaxWeight: Int,
    val bandwidthOverride: Int,
    val initialBitrateEstimateWifi: Long,
    val initialBitrateEstimate2G: Long,
    val initialBitrateEstimate3G: Long,
    val initialBitrateEstimateLte: Long,
    val initialBitrateEstimate5G: Long,
    val initialBitrateEstimate5GNsa: Long,
    val initialBitrateEstimate5GSa: Long,
    val initialBitrateEstimate5GMmWave: Long,
    val liveTargetOffsetMs: Long,
    val liveMinOffsetMs: Long,
    val liveMaxOffsetMs: Long,
    val ignoreDeviceScreenResolution: Boolean,
    val liveMinPlaybackSpeed: Float,
    val liveMaxPlaybackSpeed: Float,
) : Serializable
