package com.garlano.ituner.usecases.usercontent

import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

/**
 * The favorite toggle runs on the caller's thread and does no dispatcher switch, so its database
 * write happens wherever it is called.
 */
class RecentFavoritesUseCase(
    private val userContent: UserContentRepository,
    podcastsRepository: PodcastsRepository,
    analyticsManager: AnalyticsManager2,
) {
    /**
     * Adds item to the favorites, or removes it, on the calling thread; true when it is now a
     * favorite.
     */
    fun toggleFavoriteSync(item: UserSelectable): Boolean = userContent.toggleFavorite(item)
}
