/*
 * Sealed root of every event, so the loop's when needs no else branch.
 */
package com.garlano.gamesapi.repository.events

sealed interface GameEvents
