/*
 * Finds stations to recommend by reading the user's favorites and recents and then walking the
 * catalogue's top stations, skipping any already known. All of it runs on the IO dispatcher.
 */
package com.garlano.ituner.usecases.playables

import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The top stations that the user has neither among favorites nor among recents.
 */
class GetRecommendedItemsUseCase(
    private val countryContent: CountryContentRepository,
    private val userContent: UserContentRepository
) {

    suspend operator fun invoke(count: Int): List<UserSelectable> = withContext(Dispatchers.IO) {
        // Matching uses equals, and Radio and Podcast are data classes, so a top station counts as
        // known when all its fields equal those of the stored entry.
        val known = (userContent.getFavorites() + userContent.getRecents()).map { it.selectable }.toSet()
        // take runs after the filter, so known stations do not use up count: with count 3 and tops
        // A, B, C, D where B is a favorite, the result is A, C, D. It is shorter when too few
        // remain.
        countryContent.getTopStations(-1).filter { it !in known }.take(count)
    }
}
