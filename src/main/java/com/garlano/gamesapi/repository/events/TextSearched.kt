/*
 * Search query, added to the progress's searched terms when it is processed.
 */
package com.garlano.gamesapi.repository.events

data class TextSearched(val query: String): GameEvents
