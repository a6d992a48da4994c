package com.garlano.ituner.usecases.playables

import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.mytuner.dataprovider.db.objects.Radio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The first stations in the rank the API gave the catalogue.
 */
class GetRemoteTopStationsUseCase(private val countryContent: CountryContentRepository) {

    /**
     * The repository read runs on the IO dispatcher, so callers may suspend from the main thread.
     */
    suspend operator fun invoke(count: Int): List<Radio> =
        withContext(Dispatchers.IO) { countryContent.getTopStations(count) }
}
