@file:JvmName("GamesApiMapperKt")

package com.garlano.gamesapi.mappers

import com.garlano.gamesapi.model.GamePlayableType

/**
 * These codes are the wire values; reordering or renumbering changes what the server receives.
 */
internal val Platform.api: Int
    get() = when (this) {
        Platform.Android -> 0
        Platform.Ios -> 1
        Platform.Web -> 2
    }

/**
 * Wire codes for the playable type; RADIO sends 0 and PODCAST sends 1.
 */
internal val GamePlayableType.api: Int
    get() = when (this) {
        GamePlayableType.RADIO -> 0
        GamePlayableType.PODCAST -> 1
    }

/**
 * True maps to 1 and false to 0.
 */
internal val Boolean.api: Int
    get() = if (this) 1 else 0
