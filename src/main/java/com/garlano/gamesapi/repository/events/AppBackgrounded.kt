/*
 * Queued with the moment the app moved to the background.
 */
package com.garlano.gamesapi.repository.events

import java.time.Instant

data class AppBackgrounded(val time: Instant): GameEvents
