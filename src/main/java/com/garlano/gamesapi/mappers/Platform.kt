/*
 * Lists the platforms that GamesApiMapper encodes as the integer codes 0 to 2.
 */
package com.garlano.gamesapi.mappers

internal enum class Platform {
    Android,
    Ios,
    Web
}
