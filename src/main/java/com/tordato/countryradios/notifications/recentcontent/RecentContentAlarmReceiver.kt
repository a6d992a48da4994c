/*
 * Runs when the suggestions alarm fires. It keeps the broadcast open, builds fresh repositories,
 * asks the suggestions use case for four items and hands them to RecentContentNotificationBuilder.
 * The suggestion call's error is captured first and only rethrown inside the builder's
 * safeRunWithCrashReport block, so a suggestion failure and a notification failure go down one
 * path.
 */
package com.tordato.countryradios.notifications.recentcontent

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.playables.GetRecommendedItemsUseCase
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.ituner.usecases.playables.suggestions.GetNotificationSuggestionsUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The alarm of RecentContentAlarmScheduler: picks the four suggested stations and posts the notification.
 * A failure (such as a catalogue with too few stations) is reported and nothing is posted.
 */
class RecentContentAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val application = context.applicationContext as Application
        // goAsync lets the coroutine outlive onReceive; finish below has to run once the work is
        // done.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            val countryContent = CountryContentRepository(GetLastLocationAny)
            val userContent = UserContentRepository()
            // runCatching keeps a thrown error as a Result instead of ending the coroutine at this
            // point.
            val suggestions = runCatching {
                GetNotificationSuggestionsUseCase(
                    userContent,
                    GetRemoteTopStationsUseCase(countryContent),
                    GetRecommendedItemsUseCase(countryContent, userContent)
                )()
            }
            RecentContentNotificationBuilder.safeRunWithCrashReport {
                // getOrThrow rethrows the captured error inside the wrapper; on success, recent1
                // to recent4 fill the four positions.
                with(suggestions.getOrThrow()) {
                    RecentContentNotificationBuilder.showNotification(
                        application, application.packageName, recent1, recent2, recent3, recent4
                    )
                }
            }
            pendingResult.finish()
        }
    }
}
