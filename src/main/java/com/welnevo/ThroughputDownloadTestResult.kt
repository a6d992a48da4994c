/*
 * Carries the outcome of one download throughput test.
 */
package com.welnevo

/**
 * Numeric fields default to -1 (0.0 for speeds), and strings and sample lists default to null when
 * they are never set.
 */
data class ThroughputDownloadTestResult(
    val speed: Double = 0.0,
    val throughputAverage: Double = 0.0,
    val testServer: String? = null,
    val testSize: Long = -1,
    val tpStatus: Int = -1,
    val dnsLookupTime: Int = -1,
    val ttfa: Int = -1,
    val ttfb: Int = -1,
    val diagnosticAws: String? = null,
    val awsEdgeLocationDownload: String? = null,
    val awsXCacheDownload: String? = null,
    val samplingTimes: List<*>? = null,
    val samplingCumulativeBytes: List<*>? = null
)
