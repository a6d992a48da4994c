/*
 * Upload throughput test settings: URL, HTTP method, timeout, URL suffix range, monitor collection
 * rate, size and probability.
 */
package com.welnevo

data class ThroughputUploadTestConfig(
    val uploadUrl: String,
    val uploadHttpMethod: String,
    val uploadTimeoutMs: Long,
    val uploadUrlSuffixRange: Int,
    val uploadMonitorCollectionRateMs: Long,
    val testSize: ThroughputTestSize,
    override val probability: Int
) : ProbabilityConfig
