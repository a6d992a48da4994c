/*
 * Top tab click, counted in place on the current progress.
 */
package com.garlano.gamesapi.repository.events

import com.garlano.gamesapi.model.GameTopTabType

data class TopTabClicked(val type: GameTopTabType): GameEvents
