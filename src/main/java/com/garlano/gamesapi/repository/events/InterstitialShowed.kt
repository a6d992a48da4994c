/*
 * Queued for each interstitial shown; the loop increments the displayed count.
 */
package com.garlano.gamesapi.repository.events

import java.time.Instant

data class InterstitialShowed(val time: Instant): GameEvents
