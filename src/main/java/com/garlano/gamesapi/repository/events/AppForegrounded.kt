/*
 * Queued with the moment the app returned to the foreground.
 */
package com.garlano.gamesapi.repository.events

import java.time.Instant

data class AppForegrounded(val time: Instant): GameEvents
