package com.garlano.ituner.media.service2.dependencies.reachability

/** Encapsulates the inter-service-dependent attributes. */
interface ReachabilityVerifier {

    /**
     * Returns the cached/latest value (so you can query the value with no delay).
     */
    val latestIsReachable: Boolean

    /**
     * Verifies if network is reachable.
     */
    fun verify(listener: ReachabilityListener?)
}
