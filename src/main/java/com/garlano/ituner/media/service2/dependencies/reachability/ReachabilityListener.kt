/*
 * Receives the outcome of each verify call, true when the network counts as reachable.
 */
package com.garlano.ituner.media.service2.dependencies.reachability

interface ReachabilityListener {
    fun onNetworkReachableChanged(isReachable: Boolean)
}
