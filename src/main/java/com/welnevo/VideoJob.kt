/*
 * Runs one video playback measurement and reports its outcome. start picks a video item by
 * weighted random draw, builds an ExoPlayerVideoTest with its platform-specific resource getters
 * and resolves the playable resource. It then either reports an early error or starts the player,
 * progress, connectivity, network-event and traffic-stats machinery, and blocks on finishedLatch.
 * playerListener receives the test's callbacks: onVideoFinished stores the result and opens the
 * latch, and position updates go to eventRecorder as progress records. Afterwards reportResult
 * sends a VideoTestResult, or an error when no result arrived; a stop from another thread shares
 * this path, and resultReported lets only the first caller report.
 */
package com.welnevo

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.exoplayer2.ExoPlayer
import java.io.IOException
import java.util.Locale
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

/**
 * Most constructor collaborators are passed on unchanged to the test, getters and resolvers built
 * in start; listener goes to BaseJob. Implementing OnPlayerCreatedListener lets start register
 * this job on the ExoPlayerVideoTest, whose onPlayerCreated callback here only logs.
 */
class VideoJob(
    val deviceStateReader: DeviceStateReader,
    val videoRepository: SdkConfigRepo,
    val eventSource: EventSource,
    val configMarker: ConfigMarker,
    listener: JobListener,
    val clientPolicy: ClientPolicy,
    val networkGenerationChecker: NetworkGenerationChecker,
    val versionInfo: VersionInfo,
    val videoPlayerFactory: VideoPlayerFactory,
    val videoPlayerConfigurator: VideoPlayerConfigurator,
    val videoPlayerSettings: VideoPlayerSettings,
    val placeholderHolder: PlaceholderHolder,
    val urlResolverDependencies: UrlResolverDependencies?,
    val remoteResourceSettings: RemoteResourceSettings,
    val libraryChecker: LibraryChecker,
    val playerUrlProvider: PlayerUrlProvider
) : BaseJob(listener), VideoTest.OnPlayerCreatedListener {

    /**
     * Used as the test name in progress, result and error events, and returned by jobType.
     */
    val jobName = JobType.VIDEO.name

    /**
     * Installed as the test's eventListener in start and set to null by reportResult, so callbacks
     * arriving after the report no longer reach this job; most callbacks only log.
     */
    val playerListener = object : PlayerEventListener {
        override fun onCustomEvent(eventType: VideoEvent) {
            Logger2.log(TAG, "onCustomEvent: $eventType")
        }

        override fun onVideoStarted() {
            Logger2.log(TAG, "onVideoStarted")
        }

        override fun onVideoStopBuffering() {
            Logger2.log(TAG, "onVideoStopBuffering")
        }

        override fun onPlayerPreparing() {
            Logger2.log(TAG, "onPlayerPreparing")
        }

        override fun onVideoGettingInformation() {
            Logger2.log(TAG, "onVideoGettingInformation")
        }

        override fun onIntentionalInterrupt() {
            Logger2.log(TAG, "onIntentionalInterrupt")
        }

        override fun onVideoStartBuffering() {
            Logger2.log(TAG, "onVideoStartBuffering")
        }

        override fun onVideoError(error: String) {
            Logger2.logMessage(TAG, "onVideoError: $error")
            // Only the latest error is kept; finishWithError sends it when playback ends without a
            // result.
            lastError = error
        }

        override fun onPlayerReady() {
            Logger2.log(TAG, "onPlayerReady")
        }

        // Copies every ResultData field into a fresh VideoResult, so later changes to resultData
        // do not alter what reportResult sends, then opens the latch that start waits on.
        override fun onVideoFinished(resultData: ResultData) {
            this@VideoJob.videoResult = VideoResult().apply {
                liT = resultData.liT
                rT = resultData.rT
                mT = resultData.mT
                itT = resultData.itT
                trT = resultData.trT
                resolutionT = resultData.resolutionT
                aiT = resultData.aiT
                pT = resultData.pT
                sT = resultData.sT
                indT = resultData.indT
                iT = resultData.iT
                redT = resultData.redT
                erT = resultData.erT
                sDS = resultData.sDS
                fdT = resultData.fdT
                callbackDelayMs = resultData.callbackDelayMs
                pdT = resultData.pdT
                rsB = resultData.rsB
                rsiB = resultData.rsiB
                abrPId = resultData.abrPId
                lasPos = resultData.lasPos
                dmsB = resultData.dmsB
                aconT = resultData.aconT
                maxTT = resultData.maxTT
                nativeManifestUrl = resultData.nativeManifestUrl
                createType = resultData.createType

                // The six index fields are copied only when indexStat is present; otherwise they
                // keep VideoResult's own defaults.
                resultData.indexStat?.let { indexStat ->
                    dmba = indexStat.dmba
                    dsB = indexStat.dsB
                    dt = indexStat.dt
                    dvodT = indexStat.dvodT
                    dvdoT = indexStat.dvdoT
                    adT = indexStat.adT
                }
                stT = resultData.stT
                bufT = resultData.bufT
                liveStreamingDelay = resultData.liveStreamingDelay
                adaptationMode = resultData.adaptationMode
            }
            Logger2.log(TAG, "onVideoFinished")
            Logger2.logObject(TAG, "result: $videoResult")
            // Counting down after videoResult is assigned lets the start thread, once await
            // returns, read the finished result.
            finishedLatch.countDown()
        }

        // Forwards each position update as a NetworkRecord, but only while isStarted is true and
        // an eventRecorder is set; otherwise the update is just logged.
        override fun onVideoCurrentPositionUpdate(position: Long) {
            Logger2.log(TAG, "onVideoCurrentPositionUpdate: $position")
            if (!isStarted) return
            val recorder = eventRecorder
            if (recorder != null) {
                val testName = jobName
                val elapsed = elapsedMillis()
                val taskId = jobId
                val dataEndpoint = resolveDataEndpoint()
                val testGroup = this@VideoJob.testGroup
                val timestamp = System.currentTimeMillis()
                val testType = JobType.VIDEO.name

                // With no test holder the duration is reported as 0.
                val duration = videoTest?.testLengthMs ?: 0L
                recorder.onProgress(
                    testName,
                    JobResult.NetworkRecord(
                        elapsed,
                        taskId,
                        dataEndpoint,
                        testType,
                        testGroup,
                        timestamp,
                        position,
                        duration
                    )
                )
            }
        }
    }

    /**
     * Count of one, opened either by onVideoFinished or by stop; start does not return until one
     * of them runs, because its await has no timeout.
     */
    val finishedLatch = CountDownLatch(1)

    // Set by the first reportResult, so a stop and the start it wakes send only one report.
    val resultReported = AtomicBoolean(false)

    /**
     * Sent as the error text when a run ends without a result and no onVideoError was received.
     */
    var lastError = "unknown"

    /**
     * Null until start builds the holder; stop and the progress callback reach the test through it
     * and tolerate the null.
     */
    var videoTest: VideoTestHolder? = null

    /**
     * Stays null when playback never finished, for example when stop arrives first; reportResult
     * then takes the error path.
     */
    var videoResult: VideoResult? = null

    /**
     * Runs synchronously on the caller's thread: it sets up and launches the test, then blocks
     * until the run finishes or is stopped, and only then reports.
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    override fun start(
        jobId: Long,
        dataEndpoint: String,
        testSuiteId: String,
        isCallbackRequired: Boolean
    ) {
        // The base start runs first, before the job's video config is read from taskConfig.
        super.start(jobId, dataEndpoint, testSuiteId, isCallbackRequired)
        val config = taskConfig().jobSettings.videoConfig
        // A fresh network event monitor is created for each run and handed to the test, which
        // starts it further down.
        val networkEventMonitor =
            deviceStateReader.eventMonitorFactory.create(deviceStateReader.eventMonitorConfig)
        val exoPlayerVideoTest: VideoTest = ExoPlayerVideoTest(
            deviceStateReader.context,
            networkEventMonitor,
            deviceStateReader.connectivityChecker,
            clientPolicy,
            networkGenerationChecker,
            versionInfo,
            videoPlayerFactory,
            videoPlayerConfigurator,
            videoPlayerSettings,
            eventSource,
            deviceStateReader.playerConfigProvider,
            deviceStateReader.threadFactory,
            deviceStateReader.deviceInfoProvider
        )
        val videoItems = config.videoItems
        // The draw is in 1..100 and is matched against the items' probabilities treated as
        // consecutive slices.
        val randomValue = Random().nextInt(100) + 1
        // Stays at -1 unless some slice contains the random value; when the probabilities add up
        // to less than the draw, a random item is used instead.
        var selectedIndex = -1
        var lowerBound = 0
        // Picks the item whose probability range contains the random value
        for (index in videoItems.indices) {
            val probability = videoItems[index].probability
            // Slice for item i is (lowerBound, lowerBound + probability]. Example: probabilities
            // [30, 50, 20] and a draw of 65 skip item 0 (1..30), move lowerBound to 30, and pick
            // item 1 (31..80).
            if (randomValue > lowerBound && randomValue <= probability + lowerBound) {
                selectedIndex = index
                break
            }
            lowerBound += probability
        }
        // getOrNull(-1) yields null, so an unmatched draw, e.g. 100 with probabilities [30, 50],
        // falls back to a random item; on an empty list random() throws NoSuchElementException.
        val randomItem = videoItems.getOrNull(selectedIndex) ?: videoItems.random()
        val rateDeviceScreenResolution = randomItem.rateDeviceScreenResolution
        val videoTestConfig = VideoTestConfig(
            randomItem.probability,
            randomItem.platformName,
            randomItem.url,
            randomItem.videoType,
            config.testLengthMs,
            config.globalTimeoutMs,
            config.initialisationTimeoutMs,
            config.bufferingTimeoutMs,
            config.seekingTimeoutMs,
            config.videoInfoRequestTimeoutMs,
            config.autoPlay,
            config.youtubeParserVersion,
            randomItem.quality,
            rateDeviceScreenResolution
        )
        // Matches the upper-cased platformName against each platform identifier by substring, in
        // this order, and the first match wins; names matching none become UNKNOWN.
        val videoPlatform = when {
            randomItem.platformName.uppercase(Locale.US).contains(Platform.YOUTUBE.identifier()) -> Platform.YOUTUBE
            randomItem.platformName.uppercase(Locale.US).contains(Platform.FACEBOOK.identifier()) -> Platform.FACEBOOK
            randomItem.platformName.uppercase(Locale.US).contains(Platform.NETFLIX.identifier()) -> Platform.NETFLIX
            randomItem.platformName.uppercase(Locale.US).contains(Platform.CLOUDFRONT.identifier()) -> Platform.CLOUDFRONT
            randomItem.platformName.uppercase(Locale.US).contains(Platform.CLOUDFLARE.identifier()) -> Platform.CLOUDFLARE
            randomItem.platformName.uppercase(Locale.US)
                .contains(Platform.GOOGLECLOUD.identifier()) -> Platform.GOOGLECLOUD

            randomItem.platformName.uppercase(Locale.US).contains(Platform.AKAMAI.identifier()) -> Platform.AKAMAI
            randomItem.platformName.uppercase(Locale.US).contains(Platform.TWITCH.identifier()) -> Platform.TWITCH
            else -> Platform.UNKNOWN
        }
        // Only YouTube, Facebook and Twitch get a URL format; Twitch's "%s" leaves the value
        // unchanged. Other platforms get null, which later stops any getter from being used.
        val format = when (videoPlatform) {
            Platform.YOUTUBE -> config.youtubeUrlFormat
            Platform.FACEBOOK -> "https://www.facebook.com/facebook/videos/%s"
            Platform.TWITCH -> "%s"
            else -> null
        }
        val resourceGetterFactory = deviceStateReader.videoResourceGetterFactory
        // A local resource getter is built only for YouTube and Facebook; Twitch and all other
        // platforms get null here.
        val videoResourceGetter: VideoResourceGetter? = when (videoPlatform) {
            Platform.YOUTUBE -> {
                val youtubeParserVersion = config.youtubeParserVersion
                val youtubeParserConfig = config.youtubeParserConfig
                Logger2.log(
                    "VideoResourceGetterFactory",
                    "getYoutubeParser() called with: youtubeParserVersion = [$youtubeParserVersion]"
                )
                // Parser version 4 uses the configurable parser fed with youtubeParserConfig;
                // every other version uses the default parser.
                val youtubeParser =
                    if (youtubeParserVersion != 4) YoutubeParser() else ConfigurableYoutubeParser(youtubeParserConfig)
                // Version 4 also gets the request settings and info URL, version 5 the client
                // settings, and any other version the basic getter.
                when (config.youtubeParserVersion) {
                    4 -> YoutubeResourceGetterV4(
                        resourceGetterFactory.connectivityChecker,
                        resourceGetterFactory.networkRequester,
                        randomItem.videoType,
                        randomItem.quality,
                        youtubeParser,
                        YoutubeRequestSettings(config.youtubeRequestConfig),
                        config.youtubeInfoUrl,
                        resourceGetterFactory.errorReporter
                    )

                    5 -> YoutubeResourceGetterV5(
                        resourceGetterFactory.connectivityChecker,
                        resourceGetterFactory.networkRequester,
                        randomItem.videoType,
                        randomItem.quality,
                        youtubeParser,
                        config.youtubeClientSettings,
                        resourceGetterFactory.errorReporter
                    )

                    else -> YoutubeResourceGetter(
                        resourceGetterFactory.connectivityChecker,
                        resourceGetterFactory.networkRequester,
                        randomItem.videoType,
                        randomItem.quality,
                        youtubeParser,
                        resourceGetterFactory.errorReporter
                    )
                }
            }

            Platform.FACEBOOK -> FacebookResourceGetter(
                resourceGetterFactory.connectivityChecker,
                resourceGetterFactory.networkRequester,
                randomItem.videoType,
                resourceGetterFactory.errorReporter
            )

            else -> null
        }
        val resourceInfo = VideoResourceInfo(videoPlatform, randomItem.videoType, randomItem.url)
        val remoteUrlEndpoint = config.remoteUrlEndpoint
        // Resolvers are built only when urlResolverDependencies is non-null, even the YouTube and
        // Twitch ones that take no arguments; only the Facebook resolver uses those dependencies.
        val urlResolver: RemoteUrlResolver? = if (urlResolverDependencies != null) {
            when (resourceInfo.platform) {
                Platform.FACEBOOK -> FacebookUrlResolver(
                    urlResolverDependencies.requestExecutor,
                    urlResolverDependencies.responseParser
                )

                Platform.YOUTUBE -> YoutubeUrlResolver()
                Platform.TWITCH -> TwitchUrlResolver()
                else -> null
            }
        } else {
            null
        }
        // A remote getter exists only for YouTube, Facebook and Twitch, and only when videoType
        // contains "ADAPTIVE" or "LIVE" (case-sensitive); e.g. a YouTube item typed "PROGRESSIVE"
        // gets null.
        val remoteGetter: RemoteResourceGetter? = when (resourceInfo.platform) {
            Platform.YOUTUBE, Platform.FACEBOOK, Platform.TWITCH -> {
                if (!resourceInfo.videoType.contains("ADAPTIVE") && !resourceInfo.videoType.contains("LIVE")) {
                    null
                } else {
                    RemoteResourceGetter(
                        resourceGetterFactory.connectivityChecker,
                        resourceGetterFactory.networkRequester,
                        placeholderHolder,
                        resourceInfo,
                        remoteUrlEndpoint,
                        urlResolver,
                        remoteResourceSettings,
                        resourceGetterFactory.errorReporter
                    )
                }
            }

            else -> null
        }
        Logger2.log("TestFactory", "videoConfigItem: $randomItem")
        Logger2.log("TestFactory", "videoTestConfig: $videoTestConfig")
        Logger2.log("TestFactory", "videoPlatform: $videoPlatform")
        Logger2.log("TestFactory", "urlFormat: $format")
        Logger2.log("TestFactory", "videoResourceGetter: ${videoResourceGetter?.javaClass?.simpleName}")
        Logger2.log(
            "TestFactory",
            "remoteResourceGetter: ${remoteGetter?.let { RemoteResourceGetter::class.java.simpleName }}"
        )
        // These settings are placed on the test before the holder is built, so everything later
        // reads the chosen item's config.
        exoPlayerVideoTest.testLengthMs = config.testLengthMs
        exoPlayerVideoTest.testConfig = videoTestConfig
        // The array is positional: min buffer, max buffer, buffer for playback, buffer after
        // rebuffer, in that order.
        exoPlayerVideoTest.loadControlBuffers =
            intArrayOf(
                config.minBufferMs,
                config.maxBufferMs,
                config.bufferForPlaybackMs,
                config.bufferForPlaybackAfterRebufferMs
            )
        var exoPlayerConfig = config.exoPlayerConfig
        val ignoreDeviceScreenResolution = exoPlayerConfig.ignoreDeviceScreenResolution
        // A rate within 0..100 overrides ignoreDeviceScreenResolution randomly. Example: rate 30
        // sets it to true for draws 1..30 and false for 31..100; rate 0 always gives false and 100
        // always true. Any other rate, such as -1, keeps the configured value.
        if (rateDeviceScreenResolution in 0..100) {
            exoPlayerConfig =
                if (Random().nextInt(100) + 1 <= rateDeviceScreenResolution) {
                    Logger2.log(
                        "TestFactory",
                        "Override ignoreDeviceScreenResolution with true"
                    )
                    exoPlayerConfig.copy(
                        ignoreDeviceScreenResolution = true
                    )
                } else {
                    Logger2.log(
                        "TestFactory",
                        "Override ignoreDeviceScreenResolution with false"
                    )
                    exoPlayerConfig.copy(
                        ignoreDeviceScreenResolution = false
                    )
                }
        } else {
            Logger2.log(
                "TestFactory",
                "IgnoreDeviceScreenResolution is $ignoreDeviceScreenResolution"
            )
        }
        exoPlayerVideoTest.exoPlayerConfig = exoPlayerConfig
        exoPlayerVideoTest.platform = videoPlatform
        exoPlayerVideoTest.playerApi = "EXO-PLAYER-API"
        // Bundles the test with what resource resolution needs; storing it in videoTest makes the
        // test reachable from stop and from progress updates.
        val videoTestHolder = VideoTestHolder(
            exoPlayerVideoTest,
            videoPlatform,
            randomItem.url,
            format,
            videoResourceGetter,
            config.testLengthMs,
            remoteGetter
        )
        videoTest = videoTestHolder
        Logger2.log(TAG, "initialisePlayerReadyListener ${videoTestHolder.test}")
        (videoTest?.test as? ExoPlayerVideoTest)?.playerCreatedListener = this

        val test = videoTestHolder.test
        val resourceGetter = videoTestHolder.resourceGetter
        // A null format becomes the empty string, which fails isNotBlank below, so platforms
        // without a format skip both getters and use the raw url.
        val urlFormat = videoTestHolder.urlFormat ?: ""
        val remoteResourceGetter = videoTestHolder.remoteResourceGetter
        val resourceUrlOrId = videoTestHolder.url
        val youtubeParserVersion = config.youtubeParserVersion
        val platform = videoTestHolder.platform
        // Remote resolution wins when a remote getter exists, the format is non-blank and
        // shouldResolveRemotely agrees; next comes the local getter; otherwise the item's url is
        // used as is. A null from either getter becomes an EmptyVideoResource.
        val resource: VideoResource = when {
            remoteResourceGetter != null && urlFormat.isNotBlank() &&
                VideoTest.shouldResolveRemotely(platform, youtubeParserVersion) ->
                remoteResourceGetter.getResource(resourceUrlOrId, urlFormat) ?: EmptyVideoResource()

            resourceGetter != null && urlFormat.isNotBlank() ->
                resourceGetter.getResource(resourceUrlOrId, urlFormat) ?: EmptyVideoResource()

            else -> VideoResource(videoTestHolder.url)
        }
        // The listener is attached and the stopped flag cleared before the checks below, so every
        // path, including the early error ones, runs with this job's listener in place.
        test.eventListener = playerListener
        test.stopped.set(false)
        val mediaSourceType = test.resolveMediaSourceType(resource)
        val testVersionInfo = test.versionInfo
        // Adaptive sources need their ExoPlayer extension on the classpath
        val isLibraryAvailable = when (mediaSourceType) {
            MediaSourceType.DASH ->
                testVersionInfo.isClassAvailable("com.google.android.exoplayer2.source.dash.DashMediaSource")

            MediaSourceType.HLS ->
                testVersionInfo.isClassAvailable("com.google.android.exoplayer2.source.hls.HlsMediaSource")

            else -> true
        }
        // Checks run in order: player library, then resolved URL, then connectivity. The first
        // failure reports one error code and finishes the test without launching the player.
        if (!isLibraryAvailable) {
            // Only DASH and HLS can fail the library check, giving codes such as
            // "DASH_LIBRARY_UNAVAILABLE".
            test.reportError("${mediaSourceType?.name}_LIBRARY_UNAVAILABLE")
            test.finish()
        } else if (!resource.hasUrl()) {
            // An empty URL gets a separate code when the resource was expected from remote
            // resolution.
            if (VideoTest.shouldResolveRemotely(test.platform, test.testConfig.youtubeParserVersion)) {
                test.reportError("EMPTY_URL_RESOLVED_REMOTELY")
                test.finish()
            } else {
                test.reportError("EMPTY_URL")
                test.finish()
            }
        } else if (!test.connectivityChecker.isConnected()) {
            test.reportError("NO_CONNECTION")
            test.finish()
        } else {
            val resourceUrl = resource.url
            Logger2.log(
                "VideoTest",
                "setUpTest() called with: resource = [$resourceUrl] From thread: " +
                    "${Thread.currentThread().id} isMainThread [${Looper.myLooper() == Looper.getMainLooper()}]"
            )
            test.resourceUrl = resourceUrl
            // Set-up and initialisation times use the uptime clock, not wall-clock time.
            test.setUpTime = SystemClock.uptimeMillis()
            Logger2.log("VideoTest", "VideoTest started called with: url = [$resourceUrl]")
            test.eventListener?.onPlayerPreparing()
            val progressThread = test.progressThread
            // A progress thread is created only when none exists or the existing one is
            // interrupted, so a live thread is reused; priority 10 is Thread.MAX_PRIORITY.
            if (progressThread == null || progressThread.isInterrupted) {
                val newProgressThread = test.threadFactory.newThread(test.progressUpdater)
                test.progressThread = newProgressThread
                newProgressThread.priority = 10
                newProgressThread.name = "PROGRESS-UPDATER-THREAD"
                newProgressThread.start()
            }
            Logger2.log("VideoTest", "detectIpAndHost() called with: resource = [$resourceUrl]")
            // Host lookup for the resource URL reports back through a callback bound to the test.
            HostResolver().resolve(resourceUrl, HostResolvedCallback(test))
            test.logEvent("START_INITIALISATION", null)
            test.initialisationStartTime = SystemClock.uptimeMillis()
            test.onInitialisationStarted()
            val globalTimeoutMs = test.testConfig.globalTimeoutMs
            // A global timeout is armed only when it is positive; zero or a negative value leaves
            // the run without one.
            if (globalTimeoutMs > 0L) {
                test.globalTimeoutMs = globalTimeoutMs
                Handler(test.handlerThread.looper).post(GlobalTimeoutRunnable(test))
                test.logEvent("GLOBAL_TIMEOUT", globalTimeoutMs.toInt())
            }
            // The remaining timeouts are copied to the test unconditionally; the seeking timeout
            // is only logged here, not stored. Each toInt keeps the low 32 bits, so values above
            // Int.MAX_VALUE are logged wrapped.
            val initialisationTimeoutMs = test.testConfig.initialisationTimeoutMs
            test.initialisationTimeoutMs = initialisationTimeoutMs
            test.logEvent("INITIALISATION_TIMEOUT", initialisationTimeoutMs.toInt())
            val bufferingTimeoutMs = test.testConfig.bufferingTimeoutMs
            test.bufferingTimeoutMs = bufferingTimeoutMs
            test.logEvent("BUFFERING_TIMEOUT", bufferingTimeoutMs.toInt())
            test.logEvent("SEEKING_TIMEOUT", test.testConfig.seekingTimeoutMs.toInt())
            val videoInfoRequestTimeoutMs = test.testConfig.videoInfoRequestTimeoutMs
            test.videoInfoRequestTimeoutMs = videoInfoRequestTimeoutMs
            test.logEvent("VIDEO_INFO_REQUEST_TIMEOUT", videoInfoRequestTimeoutMs.toInt())
            // Player initialisation is posted to the test's handler thread, so the player is
            // created on that looper, not on the thread running start.
            Handler(test.handlerThread.looper).post(PlayerInitialiser(test))
            // Connectivity, network-event and traffic-stats monitoring are all started before
            // loadResource, so they cover the whole load.
            val connectivityChangeListener = ConnectivityChangeListener(test, test.eventHandler)
            val connectivityMonitor =
                ConnectivityMonitor(test.connectivityChecker, connectivityChangeListener, test.threadFactory)
            test.connectivityMonitor = connectivityMonitor
            connectivityMonitor.start()
            val networkEventListener = NetworkEventListener(test, test.eventHandler)
            val eventMonitor = test.networkEventMonitor
            eventMonitor.listener = networkEventListener
            eventMonitor.start(test.networkMonitorSettings)
            val trafficStatsReader = TrafficStatsReader()
            val trafficStatsListener = TrafficStatsListener(test)
            val trafficThreadFactory = test.threadFactory
            val trafficStatsMonitor = TrafficStatsMonitor(trafficStatsReader, trafficStatsListener, trafficThreadFactory)
            test.trafficStatsMonitor = trafficStatsMonitor
            val trafficThread = trafficStatsMonitor.thread
            // As with the progress thread, a traffic thread is created only when none exists or
            // the current one is interrupted.
            if (trafficThread == null || trafficThread.isInterrupted) {
                val newTrafficThread = trafficThreadFactory.newThread(TrafficStatsTask(trafficStatsMonitor))
                trafficStatsMonitor.thread = newTrafficThread
                newTrafficThread.name = "TRAFFIC-STATS-THREAD"
                newTrafficThread.start()
            }
            // Loading the resource comes last, once every monitor and timeout is in place.
            test.loadResource(resource)
        }
        // Blocks until onVideoFinished or stop opens the latch; when stop opened it, the
        // reportResult below finds resultReported already set and sends nothing.
        finishedLatch.await()
        // The ids are stored before reportResult because it reads jobId and the data endpoint from
        // the job's fields.
        this.jobId = jobId
        this.dataEndpoint = dataEndpoint
        state =
            4
        // After playback finished normally, this call builds and sends the result.
        reportResult()
    }

    /**
     * Records lastError with the recorder, stores the ids and sets state to 5; reportResult calls
     * it when no VideoResult exists.
     */
    fun finishWithError(jobId: Long, dataEndpoint: String) {
        eventRecorder?.onError(jobName, lastError)
        this.jobId = jobId
        this.dataEndpoint = dataEndpoint
        state = 5
    }

    /**
     * Returns the VIDEO job type name held in jobName.
     */
    override fun jobType(): String {
        return jobName
    }

    /**
     * Only the first caller passes compareAndSet, so a stop and the start it wakes produce one
     * report between them. The listener is cleared first so late callbacks cannot change the
     * outcome.
     */
    fun reportResult() {
        if (!resultReported.compareAndSet(false, true)) return
        videoTest?.test?.let { it.eventListener = null }
        val finalResult = videoResult
        // No result means playback never finished; an error is sent instead, and the config marker
        // is left untouched.
        if (finalResult == null) {
            Logger2.logMessage(TAG, "Video result on finish is null")
            finishWithError(jobId, resolveDataEndpoint())
            return
        }
        val elapsed = elapsedMillis()
        val taskId = jobId
        val dataEndpoint = resolveDataEndpoint()
        val testGroup = this.testGroup
        val timestamp = System.currentTimeMillis()
        val testName = jobName
        val rT = finalResult.rT
        val mT = finalResult.mT
        val sT = finalResult.sT
        val pT = finalResult.pT
        val iT = finalResult.iT
        val indT = finalResult.indT
        val itT = finalResult.itT
        val trT = finalResult.trT
        val redT = finalResult.redT
        val sDS = finalResult.sDS
        val erT = finalResult.erT
        val liT = finalResult.liT
        val aiT = finalResult.aiT
        val adaptationMode = finalResult.adaptationMode
        val liveStreamingDelay = finalResult.liveStreamingDelay
        val callbackDelayMs = finalResult.callbackDelayMs
        val fdT = finalResult.fdT
        val pdT = finalResult.pdT
        val rsB = finalResult.rsB
        val rsiB = finalResult.rsiB
        val lasPos = finalResult.lasPos
        val abrPId = finalResult.abrPId
        val dmsB = finalResult.dmsB
        val aconT = finalResult.aconT
        val maxTT = finalResult.maxTT
        // Only dmba and dt are scaled by 1000 before sending; e.g. a dt of 1.25 is sent as 1250.0,
        // while every other field passes through unchanged.
        val dmbaT = finalResult.dmba * 1000.0
        val dsB = finalResult.dsB
        val dtT = 1000.0 * finalResult.dt
        val dvodT = finalResult.dvodT
        val dvdoT = finalResult.dvdoT
        val adT = finalResult.adT
        val resolutionT = finalResult.resolutionT
        val stT = finalResult.stT
        val bufT = finalResult.bufT
        val nativeManifestUrl = finalResult.nativeManifestUrl
        // Player version and DASH/HLS availability are read when the report is built, not when the
        // test starts.
        val exoPlayerVersion = playerUrlProvider.provide(PlayerLibrary.EXOPLAYER)
        val dashAvailable = libraryChecker.isAvailable(PlayerLibrary.EXOPLAYER_DASH)
        val dashInfo = versionInfo.dashInfo()
        val hlsAvailable = libraryChecker.isAvailable(PlayerLibrary.EXOPLAYER_HLS)
        val hlsInfo = versionInfo.hlsInfo()
        val createType = finalResult.createType
        val testResult = JobResult.VideoTestResult(
            elapsed,
            taskId,
            dataEndpoint,
            testName,
            testGroup,
            timestamp,
            rT,
            mT,
            sT,
            pT,
            iT,
            indT,
            itT,
            trT,
            redT,
            sDS,
            erT,
            liT,
            aiT,
            adaptationMode,
            liveStreamingDelay,
            callbackDelayMs,
            fdT,
            pdT,
            rsB,
            rsiB,
            lasPos,
            abrPId,
            dmsB,
            aconT,
            maxTT,
            dmbaT,
            dsB,
            dtT,
            dvodT,
            dvdoT,
            adT,
            resolutionT,
            stT,
            bufT,
            nativeManifestUrl,
            exoPlayerVersion,
            dashAvailable,
            dashInfo,
            hlsAvailable,
            hlsInfo,
            createType
        )

        // Callback delay and fdT are stored per jobId only on the success path, before the result
        // is handed to the recorder.
        configMarker.updateCallbackDelay(jobId, finalResult.callbackDelayMs)
        configMarker.updateFdT(jobId, finalResult.fdT)
        // With no eventRecorder the result is dropped, but the marker updates above have already
        // happened.
        eventRecorder?.onResult(jobName, testResult)
    }

    /**
     * Runs on a thread other than the one blocked in start, since that thread waits on the latch
     * until this method counts it down.
     */
    override fun stop(jobId: Long, dataEndpoint: String) {
        Logger2.logMessage(TAG, "[$dataEndpoint:$jobId] Stop job")
        // Stops playback before reporting, then releases the latch so a start blocked in await can
        // return. That start's reportResult call then sends nothing.
        videoTest?.test?.stopTest()
        reportResult()
        // The base stop runs after the report, and only then is the latch released.
        super.stop(jobId, dataEndpoint)
        finishedLatch.countDown()
    }

    /**
     * Called by the ExoPlayerVideoTest this job registered with; it only logs the created player.
     */
    override fun onPlayerCreated(player: ExoPlayer) {
        Logger2.log(TAG, "onPlayerCreated() called with: player = $player")
    }

    companion object {
        private const val TAG = "VideoJob"
    }
}
