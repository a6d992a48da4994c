/*
 * Bottom menu entries whose clicks are reported to the games backend.
 */
package com.garlano.gamesapi.model

enum class GameBottomMenuType {
    HOME,
    STATIONS,
    NATIONALS,
    REGIONALS,
    FAVORITES,
    PODCASTS,
    PREFERENCES
}
