/*
 * Collects app lifecycle, tab, menu, search, interstitial and play events in a bounded channel and
 * handles them one at a time in a loop on its own thread, keeping a running GameProgress. The
 * public methods only timestamp events and queue them. The loop started by onAppCreated is the
 * only reader of the channel and the only code that changes the progress, the open play item and
 * the start-to-server-id map. A successful play start is sent to the data source, and the returned
 * id is stored against its GamesStartedItem. The matching play end looks that id up, reports the
 * finished durations and resets them. Events sent before onAppCreated wait in the buffer until the
 * loop runs.
 */
package com.garlano.gamesapi.repository

import com.garlano.gamesapi.api.GamesApiDataSource
import com.garlano.gamesapi.model.GameBottomMenuType
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.model.GameTopTabType
import com.garlano.gamesapi.repository.events.AppBackgrounded
import com.garlano.gamesapi.repository.events.AppCreated
import com.garlano.gamesapi.repository.events.AppForegrounded
import com.garlano.gamesapi.repository.events.BottomMenuClicked
import com.garlano.gamesapi.repository.events.GameEvents
import com.garlano.gamesapi.repository.events.InterstitialShowed
import com.garlano.gamesapi.repository.events.PlayEnded
import com.garlano.gamesapi.repository.events.PlayStarted
import com.garlano.gamesapi.repository.events.TextSearched
import com.garlano.gamesapi.repository.events.TopTabClicked
import com.garlano.gamesapi.repository.model.GameProgress
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.channels.Channel
import timber.log.Timber
import java.time.Instant

/**
 * Processing a PlayStarted waits this long first, and because the loop handles one event at a
 * time, every event queued behind it waits too.
 */
private const val GAMES_EVENT_DELAY_MS = 1500L

/**
 * Both reporting hooks default to Crashlytics and can be swapped out by passing other functions to
 * the constructor.
 */
class RealGamesRepository2(
    internal val dataSource: GamesApiDataSource,
    private val ioDispatcher: CoroutineDispatcher,
    private val crashLogMessage: (String) -> Unit = { message ->
        FirebaseCrashlytics.getInstance().log(message)
    },
    private val crashReportException: (Throwable) -> Unit = { throwable ->
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
) : GamesRepository2 {

    // Holds up to 64 events between the callers and the single loop; once it is full, send
    // suspends and trySend fails at once. onUndeliveredElement runs for an element that was sent
    // but never handed to a receiver, for example when the channel is cancelled.
    private var eventsChannel = Channel<GameEvents>(
        capacity = 64,
        onUndeliveredElement = { dropped ->
            val exception = RuntimeException("Channel full, dropping event: $dropped")
            crashReportException(exception)
        }
    )

    // Running progress; most events replace it with a copy, but tab and menu clicks increment its
    // fields in place.
    private var currentProgress = GameProgress.ZERO()

    // Last successful play not yet ended; the next start closes it first and uses its own start
    // time as that play's end.
    private var currentStartedItem: GamesStartedItem? = null

    // Server id for each started play, matched by data-class equality, so registerPlayEnded needs
    // an item equal to the one registerPlayStarted returned. Entries are added only for successful
    // starts whose server call returned an id, and they are removed at the matching end.
    private val mapStartedItemToId = hashMapOf<GamesStartedItem, String>()

    @OptIn(ExperimentalCoroutinesApi::class, ObsoleteCoroutinesApi::class)
    override suspend fun onAppCreated() {
        val now = getTimestampNow()
        // Queue the creation event and start the event processor loop
        eventsChannel.trySend(AppCreated(now))
        crashLogMessage("Push app created => ${now.toEpochMilli()}")
        // All loop work runs on this one thread, so the progress, the open item and the id map are
        // changed in sequence, never concurrently.
        val eventsDispatcher = newSingleThreadContext("GameEventsQueue")
        GlobalScope.launch(eventsDispatcher) {
            eventsLoop()
        }
        // Authentication runs after the loop has started, so a slow or failing call does not hold
        // back event processing; a failure is reported, not rethrown.
        try {
            dataSource.authenticate()
        } catch (error: Throwable) {
            val exception = RuntimeException("Games onAppCreated() failed", error)
            crashReportException(exception)
        }
    }

    // Authentication is launched separately so it never delays the event. send then suspends while
    // the 64-event buffer is full instead of dropping the event, unlike the register methods that
    // use trySend.
    override suspend fun onAppForegrounded() {
        // Send quickly
        GlobalScope.launch(ioDispatcher) {
            try {
                dataSource.authenticate()
            } catch (error: Throwable) {
                val exception = RuntimeException("Games onAppForegrounded() failed", error)
                crashReportException(exception)
            }
        }
        // Send to process loop
        val now = getTimestampNow()
        crashLogMessage("Push foregrounded => ${now.toEpochMilli()}")
        eventsChannel.send(AppForegrounded(now))
    }

    // As with foregrounding, send waits for buffer space so the lifecycle event is not lost.
    override suspend fun onAppBackgrounded() {
        val now = getTimestampNow()
        crashLogMessage("Push backgrounded => ${now.toEpochMilli()}")
        eventsChannel.send(AppBackgrounded(now))
    }

    // Does not suspend: trySend fails at once when the buffer is full or the channel is closed,
    // and that failure is reported instead of waited out. The timestamp travels with the event but
    // the loop never reads it.
    override fun registerInterstitial() {
        val now = getTimestampNow()
        eventsChannel.trySend(InterstitialShowed(now))
            .exceptionOrNull()?.let { throwable ->
                val exception = RuntimeException("Could not count interstitial", throwable)
                crashReportException(exception)
            }
    }

    // Same non-blocking queueing as registerInterstitial; a dropped click is only reported.
    override fun registerTopTabClick(type: GameTopTabType) {
        eventsChannel.trySend(TopTabClicked(type))
            .exceptionOrNull()?.let { throwable ->
                val exception = RuntimeException("Could not home tab click", throwable)
                crashReportException(exception)
            }
    }

    // Same non-blocking queueing; a dropped menu click is only reported.
    override fun registerBottomMenuClick(type: GameBottomMenuType) {
        eventsChannel.trySend(BottomMenuClicked(type))
            .exceptionOrNull()?.let { throwable ->
                val exception = RuntimeException("Could not bottom menu click", throwable)
                crashReportException(exception)
            }
    }

    // Same non-blocking queueing; a dropped search is only reported.
    override fun registerSearch(query: String) {
        eventsChannel.trySend(TextSearched(query))
            .exceptionOrNull()?.let { throwable ->
                val exception = RuntimeException("Could not count search", throwable)
                crashReportException(exception)
            }
    }

    // The event always carries the item, but the caller gets it back only when success is true, so
    // a failed start can never be ended through registerPlayEnded. Example: success=false returns
    // null, while the loop still sends the start to the server.
    override suspend fun registerPlayStarted(
        playableId: Long,
        type: GamePlayableType,
        success: Boolean,
        isFavorite: Boolean
    ): GamesStartedItem? {
        // Send to process loop
        val now = getTimestampNow()
        // The timestamp is part of the item's equality, so two starts of the same playable become
        // separate map keys.
        val item = GamesStartedItem(type = type, playableId = playableId, time = now)
        val event = PlayStarted(item, success, isFavorite)
        crashLogMessage("Push play started => ${now.toEpochMilli()}")
        eventsChannel.send(event)
        return if (success) item else null
    }

    // The loop takes events in order and finishes a start's server call before it takes the next
    // event. So when this end is processed, the id from a successful start is already stored.
    override suspend fun registerPlayEnded(item: GamesStartedItem, fromError: Boolean) {
        // Send to process loop
        val now = getTimestampNow()
        val event = PlayEnded(item = item, fromError = fromError, time = now)
        crashLogMessage("Push play ended => ${now.toEpochMilli()}")
        eventsChannel.send(event)
    }

    // Handles each event fully, including server calls, before it receives the next, so no two
    // events ever overlap. It keeps running until the channel is closed for sending, and receive
    // suspends while the channel is empty.
    @Suppress("MagicNumber")
    private suspend fun eventsLoop() {
        while (!eventsChannel.isClosedForSend) {
            val event = eventsChannel.receive()
            crashLogMessage("Processing event => $event")
            when (event) {
                is InterstitialShowed -> {
                    // Replaced with a copy, so earlier references to the progress keep their old
                    // count.
                    currentProgress = currentProgress.let {
                        it.copy(interstitialsDisplayed = it.interstitialsDisplayed + 1)
                    }
                }
                is TopTabClicked -> {
                    // Mutates currentProgress in place, so no reassignment is needed.
                    incrementTopTab(currentProgress, event.type)
                }
                is BottomMenuClicked -> {
                    incrementBottomMenu(currentProgress, event.type)
                }
                is TextSearched -> {
                    currentProgress = currentProgress.let {
                        it.copy(searchedTerms = it.searchedTerms + event.query)
                    }
                }
                is AppCreated -> {
                    crashLogMessage("App created   => ${event.time.toEpochMilli()}")
                }
                is AppBackgrounded -> {
                    // Both directions go through onBackgroundChanged, with the flag telling it
                    // which way the app moved. The time comes from the event, taken when it was
                    // queued, and not from when it is processed.
                    currentProgress = currentProgress.onBackgroundChanged(event.time, true)
                    crashLogMessage(
                        "App backgrounded (at ${event.time.toEpochMilli()}) => " +
                                "total=${currentProgress.playTotalTime}  " +
                                "background=${currentProgress.playBackgroundTime}  " +
                                "foreground=${currentProgress.foregroundSessionTime}"
                    )
                }
                is AppForegrounded -> {
                    currentProgress = currentProgress.onBackgroundChanged(event.time, false)
                    crashLogMessage(
                        "App foregrounded (at ${event.time.toEpochMilli()}) => " +
                                "total=${currentProgress.playTotalTime}  " +
                                "background=${currentProgress.playBackgroundTime}  " +
                                "foreground=${currentProgress.foregroundSessionTime}"
                    )
                }
                is PlayStarted -> {
                    // Durations are not skewed by this wait, because processing uses the item's
                    // captured time rather than the current clock.
                    delay(GAMES_EVENT_DELAY_MS)
                    processPlayStarted(event)
                }
                is PlayEnded -> {
                    processPlayEnded(event)
                }
            }
        }
    }

    private fun getTimestampNow() = Instant.now()

    // Tab types other than these five are ignored.
    private fun incrementTopTab(progress: GameProgress, type: GameTopTabType) {
        when (type) {
            GameTopTabType.TOP_STATIONS -> progress.topStationsClicks++
            GameTopTabType.RECENTS -> progress.topRecentsClicks++
            GameTopTabType.FAVORITES -> progress.topFavoritesClicks++
            GameTopTabType.NEAR_ME -> progress.topNearMeClicks++
            GameTopTabType.CUSTOM -> progress.topCustomTabsClicks++
            else -> Unit
        }
    }

    // Menu types other than these seven are ignored.
    private fun incrementBottomMenu(progress: GameProgress, type: GameBottomMenuType) {
        when (type) {
            GameBottomMenuType.HOME -> progress.bottomHomeClicks++
            GameBottomMenuType.STATIONS -> progress.bottomStationsClicks++
            GameBottomMenuType.NATIONALS -> progress.bottomNationalsClicks++
            GameBottomMenuType.REGIONALS -> progress.bottomRegionalsClicks++
            GameBottomMenuType.FAVORITES -> progress.bottomFavoritesClicks++
            GameBottomMenuType.PODCASTS -> progress.bottomPodcastsClicks++
            GameBottomMenuType.PREFERENCES -> progress.bottomPreferencesClicks++
            else -> Unit
        }
    }

    // Closes any open play, starts timing the new one and clears interactions locally. It then
    // sends the start to the server with the snapshot taken before the clear, and stores the
    // returned id.
    private suspend fun processPlayStarted(event: PlayStarted) {
        // The start time captured when the event was queued; it also ends any play left open.
        val now = event.startedItem.time

        // If there was something not properly closed, close it now!
        currentStartedItem?.let { item ->
            val fakeEnded = PlayEnded(now, false, item)
            // If the open play has no stored id, this call does nothing, and only the reset below
            // takes effect.
            processPlayEnded(fakeEnded)
            currentStartedItem = null
        }

        // Reset durations when play started
        val playProgress = currentProgress
            .resetPlayDurations()
            .onPlayStarted(now, event.success)

        // Reset interactions
        currentProgress = playProgress.resetInteractions()
        // Only a successful start is tracked as open, so a failed one leaves nothing to close
        // later.
        currentStartedItem = if (event.success) event.startedItem else null

        // Server call!
        val serverId: String? = try {
            // The server gets playProgress, which still holds the interactions. Locally they were
            // already cleared by the line above.
            dataSource.sendPlayStarted(
                type = event.startedItem.type,
                playableId = event.startedItem.playableId,
                success = event.success,
                isFavorite = event.isFavorite,
                progress = playProgress
            ).takeIf {
                // If error, dont store id
                event.success
            }
        } catch (error: Throwable) {
            // Errors never leave the loop; they only leave no id, so the matching end will be
            // ignored.
            if (!dataSource.shouldIgnoreError(error)) {
                Timber.e(error, "sendPlayStarted() failed")
            }
            null
        }
        // The id is stored before the loop takes its next event, so a queued PlayEnded for this
        // item finds it.
        serverId?.let {
            mapStartedItemToId[event.startedItem] = it
        }
        // Diagnostics are wrapped so that a failure while logging cannot stop the loop.
        try {
            crashLogMessage(
                "App play started LOCAL (at ${now.toEpochMilli()}) => " +
                        "total=${currentProgress.playTotalTime}  " +
                        "background=${currentProgress.playBackgroundTime}  " +
                        "foreground=${currentProgress.foregroundSessionTime}"
            )
            crashLogMessage(
                "App play started SERVER (at ${now.toEpochMilli()}) => " +
                        "total=${playProgress.playTotalTime}  " +
                        "background=${playProgress.playBackgroundTime}  " +
                        "foreground=${playProgress.foregroundSessionTime}"
            )
            // More than 48 hours
            if (playProgress.foregroundSessionTime.totalMs > 172800000L) {
                val exception = RuntimeException("Foreground session time seems too big!")
                crashReportException(exception)
            }
        } catch (error: Throwable) {
            // Do nothing
        }
    }

    // Acts only when a non-blank server id was stored for this item; a blank id is just discarded.
    // Example: for a start whose server call threw, there is no entry, so its end is dropped and
    // currentStartedItem stays set until the next start.
    private suspend fun processPlayEnded(event: PlayEnded) {
        // coroutineScope waits for the launched server call, so the loop stays suspended until
        // sendPlayEnded finishes or fails.
        coroutineScope {
            val playId = mapStartedItemToId[event.item]
            if (!playId.isNullOrBlank()) {
                // Work with progress
                val playProgress = currentProgress
                    .onPlayEnded(event.time)
                // playProgress keeps the finished play's durations for logging and the server call.
                // The stored progress is reset for the next play.
                currentProgress = playProgress
                    .resetPlayDurations()
                // Cleared so that the next start does not send a second end for this play.
                currentStartedItem = null
                // Delete, it's not needed anymore!
                mapStartedItemToId.remove(event.item)
                try {
                    crashLogMessage(
                        "App play ended LOCAL (at ${event.time.toEpochMilli()}) => " +
                                "total=${currentProgress.playTotalTime}  " +
                                "background=${currentProgress.playBackgroundTime}  " +
                                "foreground=${currentProgress.foregroundSessionTime}"
                    )
                    crashLogMessage(
                        "App play ended SERVER (at ${event.time.toEpochMilli()}) => " +
                                "total=${playProgress.playTotalTime}  " +
                                "background=${playProgress.playBackgroundTime}  " +
                                "foreground=${playProgress.foregroundSessionTime}"
                    )
                    val backMs = playProgress.playBackgroundTime.totalMs()
                    val totalMs = playProgress.playTotalTime.totalMs()
                    // Example: 5000 ms of background against 3000 ms total is reported; a zero
                    // background time never is.
                    if (backMs > 0L && backMs > totalMs) {
                        val exception = RuntimeException("Background time is GREATER than total time!")
                        crashReportException(exception)
                    }
                } catch (error: Throwable) {
                    // Do nothing
                }
                // Server call!
                launch(ioDispatcher) {
                    // Failures are swallowed and never retried, because the id was already removed
                    // above.
                    try {
                        dataSource.sendPlayEnded(playId, event.fromError, playProgress)
                    } catch (error: Throwable) {
                        // Do nothing
                    }
                }
            } else if (playId != null && playId.isBlank()) {
                // A blank id cannot be sent, so the entry is dropped without touching the progress
                // or currentStartedItem.
                mapStartedItemToId.remove(event.item)
            }
        }
    }

    // Returns the live progress object itself, so later in-place click increments show up in it.
    internal fun getTestProgressCounter(): GameProgress {
        return currentProgress
    }
}
