/*
 * Bottom menu click, counted in place on the current progress.
 */
package com.garlano.gamesapi.repository.events

import com.garlano.gamesapi.model.GameBottomMenuType

data class BottomMenuClicked(val type: GameBottomMenuType): GameEvents
