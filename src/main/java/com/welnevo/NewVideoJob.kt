/*
 * Runs one video playback test as a job. It picks a test config by weighted chance, seeded from
 * the task id, resolves the provider and source, and starts a player on a handler thread kept in
 * headlessPlayer. It then blocks the calling thread on a latch until a VideoTestRunner callback or
 * fail releases it, or until 1.5 times the max play time passes. The callbacks store videoTestData
 * and the success flag, which execute reads after the wait to either record a result or call fail.
 * stop clears success and stops the player source.
 */
package com.welnevo

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import com.welnevo.sdk.data.video.ExoPlayerVideoPlayerSource
import java.util.Locale
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class NewVideoJob(
    private val dependencies: StateLoggerPair,
    private val resultReporter: ResultReporter,
    private val videoTestRunner: VideoTestRunner,
    private val headlessPlayer: HeadlessVideoPlayer,
    private val errorListener: ErrorReporter,
    listener: JobListener,
) : BaseJob(listener), VideoTestRunner.Listener {

    override val jobType: String = JobType.NEW_VIDEO.name
    /**
     * Count of one and created once per instance, so after the first release any later await on
     * this job returns at once.
     */
    private val completionLatch = CountDownLatch(1)
    /**
     * Passed to recordFailure by fail; no code in this class assigns it.
     */
    private var failureReason = "unknown"

    /**
     * Written by listener callbacks that must run on another thread (this one is blocked in await)
     * and read after the wait, hence atomic.
     */
    private val success = AtomicBoolean(false)
    /**
     * Set by onResult, onComplete and onInterrupted; execute reads it only after the latch wait.
     */
    private var videoTestData: VideoTestData? = null

    override fun execute(
        taskId: Long,
        taskName: String,
        jobType: String,
        isDataEndpointProductionFlavor: Boolean
    ) {
        super.execute(
            taskId = taskId,
            taskName = taskName,
            jobType = jobType,
            isDataEndpointProductionFlavor = isDataEndpointProductionFlavor
        )

        // Registered before playback starts so no callback is missed; cleared again once the wait
        // ends.
        videoTestRunner.listener = this

        val videoConfig = configuration().sdkConfig.videoConfig
        val stateStore = dependencies.stateCollectorStore

        // Using taskId as seed for randomised behaviour
        val testCaseRandomSeed = taskId
        // Seeding with taskId makes the draw repeatable per task; nextInt(100) + 1 yields 1..100.
        val testProbability = Random(testCaseRandomSeed).nextInt(100) + 1
        Logger.log("VideoResourceFetcher", "testProbability is $testProbability")
        // Each item's probability is replaced by the running total, giving cumulative thresholds
        var cumulativeProbability = 0
        // Sorted by VideoConfigItemComparator, then each probability becomes a running total:
        // weights 20, 30, 50 become 20, 50, 100.
        val sortedTests = videoConfig.tests.sortedWith(VideoConfigItemComparator())
            .map { item ->
                val cumulativeItem = item.copy(probability = cumulativeProbability + item.probability)
                cumulativeProbability = cumulativeItem.probability
                cumulativeItem
            }
        Logger.log("VideoResourceFetcher", "sortedTests - $sortedTests")
        // With totals 20, 50, 100 and a draw of 35, the first item whose total is at least 35 is
        // the second. If no total reaches the draw, an unseeded random item is taken. An empty
        // test list makes random() throw NoSuchElementException.
        val videoConfigItem: VideoConfigItem = sortedTests.firstOrNull { it.probability >= testProbability }
            ?: sortedTests.random()
        Logger.log("VideoResourceFetcher", "videoConfigItem: $videoConfigItem")

        val videoSourceString: String
        // Matching is by substring of each provider's identifier against the upper-cased name; the
        // first enum constant that matches wins, else UNKNOWN.
        val providerName = videoConfigItem.providerName.uppercase(Locale.US)
        val videoProvider = VideoProvider.values().firstOrNull { provider ->
            provider.identifier().contains(providerName)
        } ?: VideoProvider.UNKNOWN
        when (videoProvider) {
            VideoProvider.YOUTUBE -> {
                // For this provider the item goes into the state store, and a fixed clip is played
                // instead of the config URL.
                stateStore.update(videoConfigItem)
                videoSourceString =
                    "https://video-cdn.example/video/360_clipped.mp4"
            }

            VideoProvider.CLOUDFLARE,
            VideoProvider.CLOUDFRONT,
            VideoProvider.GOOGLECLOUD,
            VideoProvider.AKAMAI,
            VideoProvider.NETFLIX,
            VideoProvider.FACEBOOK -> videoSourceString = videoConfigItem.url

            else -> {
                // Unknown providers are reported but still play the config URL.
                dependencies.errorReporter.report("Try to get unknown video routine resource - $videoConfigItem")
                videoSourceString = videoConfigItem.url
            }
        }

        // Build the video source from the config
        val timeoutMs = videoConfig.maxPlaytimeMs
        val videoSource = itemSource(
            videoSourceString, timeoutMs, videoProvider
        )

        val locator = ServiceLocator.instance
        // Cleared before the run so only this test's events remain; cleared again after the wait.
        locator.playerEvents().clear()
        Logger.log("NewVideoJob", "[$taskName:$taskId] Get events from headless player")

        // Prepares a looper on the calling thread only if it has none, since Looper.prepare throws
        // when one already exists.
        val looper = Looper.myLooper() ?: run {
            Looper.prepare(); Looper.myLooper()
        }
        if (looper == null) {
            val error = "[$taskName:$taskId] Prepared looper is null"
            Logger.log("NewVideoJob", error)
            errorListener.report(error)
            // fail records the failure and releases the latch; returning here skips the player
            // setup and the wait.
            fail(taskId, taskName)
            return
        }

        Logger.log("HeadlessVideoPlayer", "Initialise player")
        // The player thread is reused across jobs; it is created and started only on first use,
        // and getLooper below waits until it is running.
        var playerThread = headlessPlayer.playerThread
        if (playerThread == null) {
            playerThread = HandlerThread("headless-player-thread")
            playerThread.uncaughtExceptionHandler = headlessPlayer.exceptionHandler
            playerThread.start()
            headlessPlayer.playerThread = playerThread
        }
        val sourceFactory = headlessPlayer.sourceFactory
        val playerLooper = playerThread.looper
        // A new player source is built per run, and its handler is bound to the player thread's
        // looper.
        val playerSource = ExoPlayerVideoPlayerSource(
            sourceFactory.context,
            sourceFactory.clock,
            PlaybackMonitor(),
            Handler(playerLooper),
            sourceFactory.resourceConfig,
            sourceFactory.executor,
            sourceFactory.networkInfo,
            sourceFactory.deviceInfo
        )
        playerSource.listener = headlessPlayer
        playerSource.resource = videoSource
        // Events are cleared and start/end markers are logged around initialise, with the start
        // time stamped first, so the timings cover only this initialisation.
        playerSource.events.clear()
        playerSource.logEvent("NEW VIDEO TEST START")
        playerSource.initialisationStartTime = SystemClock.elapsedRealtime()
        playerSource.logEvent("START_INITIALISATION")
        playerSource.initialise(videoSource)
        playerSource.logEvent("END_INITIALISATION")
        headlessPlayer.playerSource = playerSource
        playerSource.listener = headlessPlayer

        Logger.log("HeadlessVideoPlayer", "Play video")
        val currentSource = headlessPlayer.playerSource
        // It was just assigned, so this branch runs. A missing media source or player throws out
        // of execute without calling fail.
        if (currentSource != null) {
            Logger.log("ExoPlayerVideoPlayerSource", "Play player source")
            val mediaSource = currentSource.mediaSource
                ?: throw IllegalStateException("Video player media source must be initialised before playing")
            val player = currentSource.player
                ?: throw IllegalStateException("Video player must be initialised before playing")
            // ExoPlayer's prepare with resetPosition and resetState both true, then playback
            // starts once ready.
            player.prepare(mediaSource, true, true)
            currentSource.onPrepared()
            currentSource.playerReadyTime = SystemClock.elapsedRealtime()
            currentSource.logEvent("PLAYER_READY")
            player.playWhenReady = true
            currentSource.listener?.onVideoStarted()
        }

        // For maxPlaytimeMs 30000 the wait is 45000 ms. The await result is ignored; a timeout
        // falls through with success still false, so the job fails below.
        val totalTimeout = videoConfig.maxPlaytimeMs * 1.5
        // Wait for completion or timeout
        completionLatch.await(totalTimeout.toLong(), TimeUnit.MILLISECONDS)

        Logger.log("NewVideoJob", "[$taskName:$taskId] finish job")
        this.taskId = taskId
        this.taskName = taskName
        status = 4

        videoTestRunner.listener = null
        locator.playerEvents().clear()

        val currentTestData = videoTestData

        // Both a result and a completed run are needed. An interrupted run or a timeout lands
        // here, and jobDataEndpoint is passed as the task name.
        if (currentTestData == null || !success.get()) {
            Logger.log(
                "NewVideoJob",
                "[$jobDataEndpoint:$taskId] Video test was not a success."
            )
            Logger.log("NewVideoJob", "[$jobDataEndpoint:$taskId] isSuccess: ${success.get()}")
            Logger.log(
                "NewVideoJob",
                "[$jobDataEndpoint:$taskId] videoTestData is null: ${currentTestData == null}"
            )
            fail(taskId, jobDataEndpoint)
            return
        }

        val jobEndTime = System.currentTimeMillis()
        // Only timings, resource, provider, host, ip and played duration come from the test data;
        // every other argument is a fixed literal.
        val newVideoJobResult = currentTestData.let { testData ->
            VideoJobResult.Result(
                jobEndTime,
                taskId,
                this.jobDataEndpoint,
                this.jobType,
                dataEndpoint,
                testData.timeToInitialisationMs,
                testData.timeToReadyToPlayMs,
                testData.timeToFirstFrameMs,
                -1L,
                -1L,
                -1L,
                -1L,
                testData.resource,
                "",
                testData.provider.identifier(),
                "",
                "",
                -1L,
                false,
                "",
                false,
                testData.host,
                testData.ip,
                testData.playedDurationMs,
                -1L,
                "-",
                -1,
                -1,
                "",
                -1,
                -1,
                -1.0,
                -1.0,
                -1.0,
                -1,
                -1,
                -1,
                "",
                -1,
                -1L,
                "",
                "",
                false,
                "",
                false,
                "",
                false
            )
        }
        // Host and ip are saved per task id before the result is recorded.
        resultReporter.saveHost(taskId, currentTestData.host)
        resultReporter.saveIp(taskId, currentTestData.ip)
        eventRecorder?.recordResult(this.jobType, newVideoJobResult)
    }

    /**
     * Also reached after the wait, when the latch is already at zero and countDown has no further
     * effect.
     */
    fun fail(taskId: Long, taskName: String) {
        Logger.log("NewVideoJob", "[$taskName:$taskId] error")
        success.set(false)

        eventRecorder?.recordFailure(jobType, failureReason)

        this.taskId = taskId
        this.taskName = taskName
        status = 5
        completionLatch.countDown()
    }

    /**
     * Stores interim data without releasing the latch; a later onComplete or onInterrupted
     * overwrites it.
     */
    override fun onResult(testData: VideoTestData) {
        Logger.log(
            "NewVideoJob",
            "[$jobDataEndpoint:$taskId] New video result data received - $testData"
        )
        videoTestData = testData
    }

    override fun onComplete(testData: VideoTestData) {
        Logger.log("NewVideoJob", "[$jobDataEndpoint:$taskId] Complete - $testData")
        // success is set before countDown so execute sees true once await returns.
        success.set(true)
        videoTestData = testData
        completionLatch.countDown()
    }

    override fun onInterrupted(testData: VideoTestData) {
        Logger.logWarning(
            "NewVideoJob",
            "[$jobDataEndpoint:$taskId] Test interrupted - $testData"
        )
        // The data is kept, but success is false, so execute still fails the job.
        success.set(false)
        videoTestData = testData
        completionLatch.countDown()
    }

    /**
     * Does not release the latch itself, so execute keeps waiting until a callback arrives or the
     * timeout passes.
     */
    override fun stop(taskId: Long, taskName: String) {
        Logger.log("NewVideoJob", "[$taskName:$taskId] Stop job")
        super.stop(taskId, taskName)
        success.set(false)
        ServiceLocator.instance.playerEvents().clear()
        Logger.log("HeadlessVideoPlayer", "Force stop player")
        headlessPlayer.playerSource?.stop()
    }
}
