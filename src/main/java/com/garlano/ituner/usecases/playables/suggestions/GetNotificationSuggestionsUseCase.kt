/*
 * Picks the four radio stations and the schedule delay for a suggestions notification, following a
 * layout read from Firebase Remote Config. The companion parses that JSON layout into four
 * positions, each a priority list of item kinds, and Tops is the default for any part that fails
 * to parse. invoke walks the positions, fetching top, recent, favorite and recommended items only
 * when needed, and fills each position with the first kind that gives a station not already
 * chosen. A short result is padded by repeating its last station, and any failure falls back to
 * plain top stations.
 */
package com.garlano.ituner.usecases.playables.suggestions

import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.playables.GetRecommendedItemsUseCase
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class GetNotificationSuggestionsUseCase(
    private val userContentRepository: UserContentRepository,
    private val getRemoteTopStations: GetRemoteTopStationsUseCase,
    private val getRecommendedItems: GetRecommendedItemsUseCase
) {
    /**
     * The result always holds exactly four stations, or invoke throws when even the fallback fetch
     * returns nothing.
     */
    suspend operator fun invoke(): NotificationSuggestionsData = coroutineScope {
        val remoteData = getSuggestionsParameters()
        val stations = mutableListOf<Radio>()

        // Each source starts only when first awaited, so kinds that no position names are never
        // fetched. Every await returns the same iterator, so a kind used again steps to its next
        // item: with all four positions set to recent, they take recent items one to four.
        val deferredTopRadios = async(start = CoroutineStart.LAZY) { getRemoteTopStations(4).iterator() }
        val deferredRecentRadios = async(start = CoroutineStart.LAZY) { userContentRepository.getRecentRadios(4).iterator() }
        val deferredFavoriteRadios = async(start = CoroutineStart.LAZY) { userContentRepository.getFavoriteRadios(4).iterator() }
        val deferredRecommendedRadios = async(start = CoroutineStart.LAZY) { getRecommendedItems(4).iterator() }

        val getStationById: (Long) -> Radio? = { id -> Radio.get(id) }

        // Shared by the Tops kind and the fallback below, so both draw from one sequence and each
        // call uses up one top station; null once they run out.
        suspend fun getTopRadio() : Radio? {
            val topRadios = deferredTopRadios.await()
            return if (topRadios.hasNext()) topRadios.next() else null
        }

        try {
            for (positionItems in remoteData.positions) {
                var added = false
                for (type in positionItems) {
                    val station = when (type) {
                        is SuggestionsRemoteData.ItemType.Tops -> {
                            getTopRadio()
                        }
                        is SuggestionsRemoteData.ItemType.Recent -> {
                            // next() throws once recent items run out, and the cast throws for a
                            // non-Radio selectable; both give null, so the position moves on to
                            // its next kind.
                            runCatching { deferredRecentRadios.await().next().selectable as Radio }.getOrNull()
                        }
                        is SuggestionsRemoteData.ItemType.Favorite -> {
                            runCatching { deferredFavoriteRadios.await().next().selectable as Radio }.getOrNull()
                        }
                        is SuggestionsRemoteData.ItemType.Recommended -> {
                            runCatching { deferredRecommendedRadios.await().next() as Radio }.getOrNull()
                        }
                        is SuggestionsRemoteData.ItemType.CustomPlayable -> {
                            getStationById(type.id)
                        }
                    }

                    ensureActive()

                    // The first usable station wins the position, and break skips that position's
                    // lower-priority kinds.
                    if (station != null && station !in stations) {
                        stations.add(station)
                        added = true
                        break
                    }
                }

                if (!added) {
                    // No configured item gave a new station: take the next top station not used yet
                    var topStation = getTopRadio()
                    // Skips tops already taken: with tops A, B, C and A already chosen as a
                    // favorite, the fallback takes B.
                    while (topStation != null && topStation in stations) {
                        topStation = getTopRadio()
                    }
                    if (topStation != null) {
                        stations.add(topStation)
                    }
                }

                ensureActive()

                if (stations.size >= 4) {
                    break
                }
            }

            if (stations.size < 4) {
                FirebaseCrashlytics.getInstance().recordException(
                    RuntimeException("Not enough items for the notification (size=${stations.size})")
                )

                // Example: two stations [A, B] become [A, B, B, B].
                val base = stations.last()
                while (stations.size < 4) {
                    stations.add(base)
                }
            }
        } catch (e: Throwable) {
            // Any failure, including cancellation checks and the padding on an empty list, falls
            // back to a fresh top-stations fetch, padded the same way; only an empty fetch throws.
            FirebaseCrashlytics.getInstance().recordException(e)

            stations.clear()
            // This is a new call, separate from the partly used top-stations iterator.
            stations.addAll(getRemoteTopStations(4))
            val base = stations.last()
            while (stations.size < 4) {
                stations.add(base)
            }
        }

        // Cancel all remaining deferred
        deferredTopRadios.cancel()
        // The cancels also matter for lazy children that never started, because coroutineScope
        // waits for all of its children before it returns.
        deferredRecentRadios.cancel()
        deferredFavoriteRadios.cancel()
        deferredRecommendedRadios.cancel()

        // Indexing 0 to 3 relies on the padding above, which always leaves at least four entries.
        NotificationSuggestionsData(
            remoteData.scheduleDelaySeconds,
            stations[0],
            stations[1],
            stations[2],
            stations[3]
        )
    }

    companion object {

        /**
         * Reads the NOTIF_WIDGET_ITEMS value and parses it. The JSON fallback, with delay -1 and
         * every position set to recent, is used in two cases: when the value comes from neither
         * defaults nor the server, or when reading it as a string throws.
         */
        fun getSuggestionsParameters(): SuggestionsRemoteData {
            val remote = FirebaseRemoteConfig.getInstance().getValue("NOTIF_WIDGET_ITEMS")
            val source = remote.source
            val remoteString = when {
                source != FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT && source != FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> {
                    """
                    {
                        "schedule_delay": -1,
                        "pos_1": "recent",
                        "pos_2": "recent",
                        "pos_3": "recent",
                        "pos_4": "recent"
                    }
                    """.trimIndent()
                }
                else -> {
                    runCatching { remote.asString() }.getOrDefault(
                        """
                        {
                            "schedule_delay": -1,
                            "pos_1": "recent",
                            "pos_2": "recent",
                            "pos_3": "recent",
                            "pos_4": "recent"
                        }
                        """.trimIndent()
                    )
                }
            }

            return parseRemoteJson(remoteString)
        }

        /**
         * Starts from delay -1 and Tops for every position, then replaces each field only where it
         * parses. Example: {"schedule_delay": 30, "pos_1": "favorite,top"} gives delay 30, pos_1
         * [Favorite, Tops] and Tops for the other three, and the missing keys are recorded.
         */
        private fun parseRemoteJson(remoteJson: String): SuggestionsRemoteData {
            var scheduleDelay = -1
            var pos1 = listOf<SuggestionsRemoteData.ItemType>(SuggestionsRemoteData.ItemType.Tops)
            var pos2 = listOf<SuggestionsRemoteData.ItemType>(SuggestionsRemoteData.ItemType.Tops)
            var pos3 = listOf<SuggestionsRemoteData.ItemType>(SuggestionsRemoteData.ItemType.Tops)
            var pos4 = listOf<SuggestionsRemoteData.ItemType>(SuggestionsRemoteData.ItemType.Tops)

            try {
                val jsonObject = JSONObject(remoteJson)

                // Each field is guarded on its own, so one missing or malformed key keeps its
                // default without losing the others.
                protectCrash { scheduleDelay = jsonObject.getInt("schedule_delay") }
                protectCrash { pos1 = jsonObject.getString("pos_1").parseItems() }
                protectCrash { pos2 = jsonObject.getString("pos_2").parseItems() }
                protectCrash { pos3 = jsonObject.getString("pos_3").parseItems() }
                protectCrash { pos4 = jsonObject.getString("pos_4").parseItems() }

                return SuggestionsRemoteData(scheduleDelay, listOf(pos1, pos2, pos3, pos4))
            } catch (e: Throwable) {
                // Reached when the text is not a JSON object, so every field keeps its default.
                FirebaseCrashlytics.getInstance().recordException(e)
                return SuggestionsRemoteData(scheduleDelay, listOf(pos1, pos2, pos3, pos4))
            }
        }

        /**
         * Records the exception and swallows it, so the caller continues with whatever values it
         * had.
         */
        private fun protectCrash(action: () -> Unit) {
            try {
                action()
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }


        private fun String.parseItems(): List<SuggestionsRemoteData.ItemType> {
            val itemTypes = split(",")

            if (itemTypes.isEmpty()) return listOf(SuggestionsRemoteData.ItemType.Tops)

            // Tokens are trimmed and lowercased before matching. A numeric token becomes a custom
            // playable id and any other unknown word becomes Tops: "Recent, 123, foo" gives
            // [Recent, CustomPlayable(123), Tops].
            return itemTypes.map { typeName ->
                when (typeName.trim().lowercase()) {
                    "top" -> SuggestionsRemoteData.ItemType.Tops
                    "recommended" -> SuggestionsRemoteData.ItemType.Recommended
                    "recent" -> SuggestionsRemoteData.ItemType.Recent
                    "favorite" -> SuggestionsRemoteData.ItemType.Favorite
                    else -> {
                        val longId = typeName.trim().lowercase().toLongOrNull()
                        if (longId != null) {
                            SuggestionsRemoteData.ItemType.CustomPlayable(longId)
                        } else {
                            SuggestionsRemoteData.ItemType.Tops
                        }
                    }
                }
            }
        }
    }
}
