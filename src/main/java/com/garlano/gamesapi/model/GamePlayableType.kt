/*
 * Kinds of content whose plays are reported to the games backend.
 */
package com.garlano.gamesapi.model

enum class GamePlayableType {
    RADIO,
    PODCAST
}
