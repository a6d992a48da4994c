/*
 * Top tabs whose clicks are reported to the games backend.
 */
package com.garlano.gamesapi.model

enum class GameTopTabType {
    TOP_STATIONS,
    RECENTS,
    FAVORITES,
    NEAR_ME,
    CUSTOM
}
