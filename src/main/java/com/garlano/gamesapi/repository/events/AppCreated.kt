/*
 * Queued when the app is created; the loop only logs its time.
 */
package com.garlano.gamesapi.repository.events

import java.time.Instant

data class AppCreated(val time: Instant): GameEvents
