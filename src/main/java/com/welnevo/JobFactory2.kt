/*
 * Maps each JobType to a ready-to-run job object and wires in collaborators taken from the
 * SdkComponents container and from SdkHolder.instance. Most collaborators are built lazily: code
 * checks a nullable slot on the container or holder, constructs the object when the slot is null,
 * stores it there and returns the stored value, so later jobs reuse that instance. Callers enter
 * through createTask or createTaskByName, where one when expression picks the branch. Several
 * branches call helper getters such as networkTestRunner, packetStats and sharedState, and these
 * fill further slots in turn. Every job receives the single JobListener returned by sharedState,
 * and the result-sending types are delegated to createJobRunner.
 */
package com.welnevo

import android.app.KeyguardManager
import android.hardware.SensorManager
import android.os.BatteryManager
import android.telephony.TelephonyManager
import android.telephony.euicc.EuiccManager

/**
 * Builds the job for each [JobType]. Shared components held by [SdkComponents]
 * are created on first use and reused afterwards.
 */
class  JobFactory2(val container: SdkComponents) {

    /**
     * Returns a new JobRunner on every call, but the JobDependencies bundle inside it is built
     * only once and stored on the container. The runner receives jobType and argList unchanged, so
     * the caller decides which sending mode it runs. For example, createTask passes
     * listOf("daily") for SEND_DAILY_RESULTS and an empty list for SEND_RESULTS.
     */
    fun createJobRunner(jobType: JobType, argList: List<String>): JobRunner {
        val taskContext = container.taskContext()
        val errorReporter = container.errorReporter()
        val eventSource = container.eventSource()
        // Reading sharedState creates the JobListener on first use, so the runner gets the same
        // listener object as every other job built by this factory.
        val listener = sharedState
        val components = container
        // The bundle is assembled only while the container slot is null. Its seven parts are read
        // from the container at that moment, and later calls return the stored bundle without
        // reading them again.
        if (components.jobDependencies == null) {
            val apiClient = components.apiClient()
            val settingsStore = components.settingsStore()
            val resultsRepository = components.resultsRepository()
            // The serializer slot is filled with the same null-check pattern, so the bundle and
            // any other reader of components.resultsSerializer hold one shared instance.
            if (components.resultsSerializer == null) {
                components.resultsSerializer = ResultsSerializer()
            }
            val resultsSerializer = components.resultsSerializer
            val preferencesStore = components.preferencesStore()
            // UploadErrorLogger wraps the container's errorReporter and is cached in its own slot
            // before it goes into the bundle.
            if (components.uploadErrorLogger == null) {
                components.uploadErrorLogger = UploadErrorLogger(components.errorReporter())
            }
            val uploadErrorLogger = components.uploadErrorLogger
            val configRepository = components.configRepository()
            components.jobDependencies = JobDependencies(
                apiClient, settingsStore, resultsRepository, resultsSerializer, preferencesStore, uploadErrorLogger, configRepository
            )
        }
        // Reading the value back from the container means a first call and a later call both pass
        // the stored bundle, not a local copy.
        val jobDependencies = components.jobDependencies
        // Arguments are positional and must follow the JobRunner constructor order. settingsStore
        // goes into the bundle and is also passed here on its own.
        return JobRunner(
            taskContext,
            container.telemetry(),
            jobDependencies,
            errorReporter,
            eventSource,
            container.systemInfo(),
            container.settingsStore(),
            container.telephonyStateProvider(),
            argList,
            jobType,
            listener
        )
    }

    /**
     * Builds a new TaskExecutor on every call and caches nothing. The throughput and traceroute
     * jobs call this per creation, so each of them gets its own executor. The second constructor
     * argument is always null here.
     */
    fun createScheduler(): TaskExecutor {
        val components = container
        return TaskExecutor(components.networkDetector(), null, components.threadFactory())
    }

    /**
     * No backing field: each read calls SdkVersion.apiLevel() again, so branches that store it in
     * a local take the value current at job creation.
     */
    val apiLevel: Int
        get() = SdkVersion.apiLevel()

    /**
     * Builds PacketStats once from deviceInfo, a cached PacketStatsReader and ipInfoProvider, then
     * returns the stored instance. CORE, FRESH_LOCATION_OR_WIFI_IP and PUBLIC_IP all call this, so
     * they share one object.
     */
    fun packetStats(): PacketStats? {
        val components = container
        if (components.packetStats == null) {
            val deviceInfo = components.deviceInfo()
            // The reader has its own slot, built from osInfo, so it survives even when only the
            // packetStats slot is rebuilt.
            if (components.packetStatsReader == null) {
                components.packetStatsReader = PacketStatsReader(components.osInfo())
            }
            val packetStatsReader = components.packetStatsReader
            val ipInfoProvider = components.ipInfoProvider()
            components.packetStats = PacketStats(deviceInfo, packetStatsReader, ipInfoProvider)
        }
        return components.packetStats
    }

    /**
     * Shared state for all created jobs
     */
    val sharedState: JobListener?
        get() {
            // Fills the container slot with a new JobListener on the first read. Every later read
            // returns that same object, which is why every job branch can take sharedState and
            // share one listener.
            val components = container
            if (components.sharedState == null) {
                components.sharedState = JobListener()
            }
            return components.sharedState
        }

    /**
     * Caches a DefaultSpeedTestConfig on the container. The download, upload and latency jobs read
     * it through this method and share the instance.
     */
    fun speedTestConfig(): SpeedTestConfig? {
        val components = container
        if (components.speedTestConfig == null) {
            components.speedTestConfig = DefaultSpeedTestConfig()
        }
        return components.speedTestConfig
    }

    /**
     * Service state detector for the telephony manager of the selected subscription
     */
    fun getServiceStateDetector(): ServiceStateDetector {
        // selectSnapshot() is read on each call, so the detector is bound to the telephony manager
        // of whichever subscription is selected when the job is created. Nothing is cached here;
        // every call asks the factory for a new detector.
        val telephonyManager = container.subscriptionSelector().selectSnapshot().telephonyManager
        return container.serviceStateDetectorFactory().create(telephonyManager)
    }

    /**
     * A single NetworkMonitor wrapping errorReporter is created on first read and shared by the
     * speed and latency jobs.
     */
    val networkMonitor: NetworkMonitor?
        get() {
            val components = container
            if (components.networkMonitor == null) {
                components.networkMonitor = NetworkMonitor(components.errorReporter())
            }
            return components.networkMonitor
        }

    /**
     * Builds one NetworkTestRunner with seventeen constructor arguments and caches it on the
     * container. Several job branches read this getter, so all of them share that runner. Its
     * inputs, including the telephony manager, are fixed at first build and are not refreshed for
     * later jobs.
     */
    val networkTestRunner: NetworkTestRunner?
        get() {
            val components = container
            if (components.networkTestRunner == null) {
                val application = components.application()
                val permissionChecker = components.permissionChecker()
                val dispatcher = components.dispatcher()
                val networkDetector = components.networkDetector()
                val threadFactory = components.threadFactory()
                // This executor is built inline with the same arguments that createScheduler uses,
                // and only the cached runner holds it.
                val taskExecutor = TaskExecutor(networkDetector, null, threadFactory)
                val serviceStateDetectorFactory = components.serviceStateDetectorFactory()
                // PhoneStateMonitor is cached separately and is bound to the telephony manager of
                // the subscription selected at the moment it is first built.
                if (components.phoneStateMonitor == null) {
                    val monitoredTelephonyManager = components.subscriptionSelector().selectSnapshot().telephonyManager
                    components.phoneStateMonitor = PhoneStateMonitor(
                        components.application(),
                        monitoredTelephonyManager,
                        components.permissionChecker(),
                        components.connectivityStateProvider(),
                        components.osInfo(),
                        components.signalInfoProvider()
                    )
                }
                val phoneStateMonitor = components.phoneStateMonitor
                // DataActivityMonitor depends on a DataActivityReader that has its own slot. The
                // reader is filled first so the monitor always receives a non-null stored reader.
                if (components.dataActivityMonitor == null) {
                    val detector = components.networkDetector()
                    if (components.dataActivityReader == null) {
                        components.dataActivityReader = DataActivityReader(components.trafficStatsProvider())
                    }
                    val dataActivityReader = components.dataActivityReader
                    val osInfo = components.osInfo()
                    components.dataActivityMonitor = DataActivityMonitor(detector, dataActivityReader, osInfo)
                }
                val dataActivityMonitor = components.dataActivityMonitor
                val currentNetworkDetector = components.networkDetector()
                val telephonyStateProvider = components.telephonyStateProvider()
                // The runner's telephony manager comes from a separate selectSnapshot() read than
                // the one PhoneStateMonitor uses, and both reads happen during this single build.
                val telephonyManager = components.subscriptionSelector().selectSnapshot().telephonyManager
                val connectivityStateProvider = components.connectivityStateProvider()
                val radioAccessProvider = components.radioAccessProvider()
                val trafficStatsProvider = components.trafficStatsProvider()
                val signalInfoProvider = components.signalInfoProvider()
                val runnerThreadFactory = components.threadFactory()
                // TestFailureReporter wraps errorReporter and is cached so the runner and any
                // other reader of this slot share it.
                if (components.testFailureReporter == null) {
                    components.testFailureReporter = TestFailureReporter(components.errorReporter())
                }
                val testFailureReporter = components.testFailureReporter
                // DeviceCapabilities combines deviceInfo with videoConfig and is created only when
                // its slot is empty.
                if (components.deviceCapabilities == null) {
                    components.deviceCapabilities = DeviceCapabilities(components.deviceInfo(), components.videoConfig())
                }
                val deviceCapabilities = components.deviceCapabilities
                // The arguments are positional. Reordering the locals above does not matter, but
                // this list must match the NetworkTestRunner constructor.
                components.networkTestRunner = NetworkTestRunner(
                    application, permissionChecker, dispatcher, taskExecutor, serviceStateDetectorFactory,
                    phoneStateMonitor, dataActivityMonitor, currentNetworkDetector, telephonyStateProvider,
                    telephonyManager, connectivityStateProvider, radioAccessProvider, trafficStatsProvider,
                    signalInfoProvider, runnerThreadFactory, testFailureReporter, deviceCapabilities
                )
            }
            return components.networkTestRunner
        }

    /**
     * Stores one WifiStateProvider, which WIFI_SCAN and WIFI_INFORMATION_ELEMENTS both receive.
     */
    val wifiStateProvider: WifiStateProvider?
        get() {
            val components = container
            if (components.wifiStateProvider == null) {
                components.wifiStateProvider = WifiStateProvider()
            }
            return components.wifiStateProvider
        }

    /**
     * Stores one CellularStateProvider, which is shared by the same two Wi-Fi job branches.
     */
    val cellularStateProvider: CellularStateProvider?
        get() {
            val components = container
            if (components.cellularStateProvider == null) {
                components.cellularStateProvider = CellularStateProvider()
            }
            return components.cellularStateProvider
        }

    /**
     * Builds RadioInfoProvider from telephonyStateProvider and subscriptionSelector once. The
     * download, upload and latency jobs then reuse it.
     */
    fun radioInfoProvider(): RadioInfoProvider? {
        val components = container
        if (components.radioInfoProvider == null) {
            components.radioInfoProvider = RadioInfoProvider(components.telephonyStateProvider(), components.subscriptionSelector())
        }
        return components.radioInfoProvider
    }

    /**
     * Resolves the name through JobType.fromName. When that yields null, the result is null and no
     * job or component is created. Otherwise the call is forwarded to createTask.
     */
    fun createTaskByName(name: String, docId: String): BaseJob? {
        return JobType.fromName(name)?.let { createTask(it, docId) }
    }

    /**
     * The when expression has no else branch, so it must list every JobType value. Adding a value
     * to JobType requires a new branch here. docId is used only by SEND_SINGLE_TASK_RESULT.
     */
    fun createTask(jobType: JobType, docId: String): BaseJob {
        return when (jobType) {
            // The config fetcher is cached on SdkHolder.instance, not on container, and is built
            // from the holder's own accessors.
            JobType.UPDATE_CONFIG -> {
                val holder = SdkHolder.instance
                if (holder.configFetcher == null) {
                    holder.configFetcher = ConfigFetcher(
                        holder.taskContext(), holder.configEndpoint(), holder.apiClient(), holder.configRepository()
                    )
                }
                ConfigUpdateJob(holder.configFetcher, container.eventSource(), sharedState)
            }
            // CORE gathers about thirty collaborators, several of which are lazily created slots.
            // They go to CoreJob in the positional order listed at the constructor call.
            JobType.CORE -> {
                val connectivityStateProvider = container.connectivityStateProvider()
                val signalInfoProvider = container.signalInfoProvider()
                val locationProvider = container.locationProvider()
                val telephonyStateProvider = container.telephonyStateProvider()
                val configProvider = container.configProvider()
                val connectionStore = container.connectionStore()
                val simSubscriptions = container.simSubscriptions()
                val subscriptionSelector = container.subscriptionSelector()
                val cellInfoProvider = container.cellInfoProvider()
                val components = container
                // ContentProviderAccess wraps the application's contentResolver and is created
                // once per container.
                if (components.contentProviderAccess == null) {
                    components.contentProviderAccess = ContentProviderAccess(
                        components.application().contentResolver, components.connectivityStateProvider()
                    )
                }
                val contentProviderAccess = components.contentProviderAccess
                // Captured once here, so CoreJob receives the API level current at creation.
                val currentApiLevel = apiLevel
                val processStats = container.processStats()
                if (components.configPair == null) {
                    components.configPair = ConfigPair(components.configStore(), components.connectivityStateProvider())
                }
                val configPair = components.configPair
                val configAccessors = container.configAccessors()
                if (components.networkConfig == null) {
                    components.networkConfig = NetworkConfig(components.sdkSettings(), components.permissionChecker())
                }
                val networkConfig = components.networkConfig
                val eventSource = container.eventSource()
                val dataUsageProvider = container.dataUsageProvider()
                // The monitor is chosen once and cached. For example, when hasBattery() is true,
                // BatteryManager is fetched, stored and passed in. When it is false, the monitor
                // is built with a null manager and the system service is never requested.
                if (components.batteryMonitor == null) {
                    val monitor = if (components.connectivityStateProvider().hasBattery()) {
                        val monitoredApplication = components.application()
                        if (components.batteryManager == null) {
                            // The non-null cast throws if getSystemService returns null or an
                            // object of another type, so this line expects the battery service to
                            // exist whenever hasBattery() is true.
                            components.batteryManager =
                                components.application().getSystemService("batterymanager") as BatteryManager
                        }
                        BatteryMonitor(monitoredApplication, components.batteryManager, components.connectivityStateProvider())
                    } else {
                        BatteryMonitor(components.application(), null, components.connectivityStateProvider())
                    }
                    components.batteryMonitor = monitor
                }
                val batteryMonitor = components.batteryMonitor
                val connectionMonitor = container.connectionMonitor()
                // DeviceLockMonitor needs powerManager and a KeyguardManager. The KeyguardManager
                // is looked up on the application context and cached in its own slot first.
                if (components.deviceLockMonitor == null) {
                    val powerManager = components.powerManager()
                    if (components.keyguardManager == null) {
                        components.keyguardManager =
                            components.application().applicationContext.getSystemService("keyguard") as KeyguardManager
                    }
                    components.deviceLockMonitor = DeviceLockMonitor(
                        powerManager, components.keyguardManager, components.connectivityStateProvider()
                    )
                }
                val deviceLockMonitor = components.deviceLockMonitor
                // the eSIM provider is only created where the device supports it and may stay null
                if (components.esimInfoProvider == null && components.connectivityStateProvider().hasEuicc()) {
                    if (components.euiccManager == null && components.connectivityStateProvider().hasEuicc()) {
                        components.euiccManager =
                            components.application().applicationContext.getSystemService("euicc") as EuiccManager
                    }
                    components.esimInfoProvider = EsimInfoProvider(components.euiccManager, components.connectivityStateProvider())
                }
                val esimInfoProvider = components.esimInfoProvider
                val packetStats = packetStats()
                // The tracker gets an EventSource constructed here, not the container's
                // eventSource(), together with connectionInfo. It is then cached.
                if (components.eventTracker == null) {
                    components.eventTracker = EventTracker(components.connectionInfo(), EventSource())
                }
                val eventTracker = components.eventTracker
                val holder = SdkHolder.instance
                // randomProvider lives on SdkHolder.instance, so it is shared across every
                // container that reaches this branch.
                if (holder.randomProvider == null) {
                    holder.randomProvider = RandomProvider()
                }
                val randomProvider = holder.randomProvider
                val audioManager = holder.audioManager()
                val connectionTracker = container.connectionTracker()
                val signalStrengthListener = container.signalStrengthListener()
                val powerState = container.powerState()
                val application = container.application()
                // The SensorManager is cached on the holder, but SensorTracker is constructed anew
                // for each CORE job.
                if (holder.sensorManager == null) {
                    holder.sensorManager = holder.application().getSystemService("sensor") as SensorManager
                }
                val sensorTracker = SensorTracker(holder.sensorManager, container.eventSource())
                // SensorListener is built from ipInfoProvider and passed straight from its
                // container slot.
                if (components.sensorListener == null) {
                    components.sensorListener = SensorListener(components.ipInfoProvider())
                }
                // The arguments are positional. sharedState is read once more here and still
                // returns the same listener.
                CoreJob(
                    connectivityStateProvider, signalInfoProvider, locationProvider,
                    telephonyStateProvider, configProvider, connectionStore,
                    simSubscriptions, subscriptionSelector, cellInfoProvider,
                    contentProviderAccess,
                    currentApiLevel, processStats, configPair,
                    configAccessors, networkConfig,
                    eventSource, dataUsageProvider,
                    batteryMonitor,
                    connectionMonitor,
                    deviceLockMonitor,
                    esimInfoProvider,
                    packetStats, eventTracker, randomProvider,
                    audioManager, connectionTracker, signalStrengthListener,
                    powerState, application,
                    sensorTracker,
                    components.sensorListener,
                    sharedState
                )
            }
            // DOWNLOAD_SPEED shares networkTestRunner, networkMonitor, speedTestConfig and
            // radioInfoProvider with the upload and latency branches. Only this branch uses
            // connectionHistory.
            JobType.DOWNLOAD_SPEED -> {
                val application = container.application()
                val testRunner = networkTestRunner
                val subscriptionSelector = container.subscriptionSelector()
                val telephonyStateProvider = container.telephonyStateProvider()
                val listener = sharedState
                val monitor = networkMonitor
                val config = speedTestConfig()
                val networkIdentifier = container.networkIdentifier()
                val components = container
                // ConnectionHistory takes the container's eventSource and is cached so later
                // download jobs reuse it.
                if (components.connectionHistory == null) {
                    components.connectionHistory = ConnectionHistory(components.eventSource())
                }
                val connectionHistory = components.connectionHistory
                val radioInfoProvider = radioInfoProvider()
                DownloadSpeedJob(
                    application, testRunner, monitor, config, connectionHistory, networkIdentifier,
                    subscriptionSelector, telephonyStateProvider, radioInfoProvider, listener
                )
            }
            // UPLOAD_SPEED uses the same shared getters as download but adds eventSource and
            // errorReporter and has no connectionHistory. Its argument order differs from
            // download's.
            JobType.UPLOAD_SPEED -> {
                val application = container.application()
                val testRunner = networkTestRunner
                val subscriptionSelector = container.subscriptionSelector()
                val telephonyStateProvider = container.telephonyStateProvider()
                val eventSource = container.eventSource()
                val listener = sharedState
                val monitor = networkMonitor
                val config = speedTestConfig()
                val networkIdentifier = container.networkIdentifier()
                val radioInfoProvider = radioInfoProvider()
                val errorReporter = container.errorReporter()
                UploadSpeedJob(
                    application, testRunner, monitor, config, networkIdentifier, subscriptionSelector,
                    telephonyStateProvider, eventSource, radioInfoProvider, errorReporter, listener
                )
            }
            // LATENCY takes the same collaborators as upload, but the constructor expects
            // telephonyStateProvider and subscriptionSelector before monitor and config.
            JobType.LATENCY -> {
                val application = container.application()
                val testRunner = networkTestRunner
                val telephonyStateProvider = container.telephonyStateProvider()
                val subscriptionSelector = container.subscriptionSelector()
                val monitor = networkMonitor
                val config = speedTestConfig()
                val eventSource = container.eventSource()
                val listener = sharedState
                val networkIdentifier = container.networkIdentifier()
                val errorReporter = container.errorReporter()
                val radioInfoProvider = radioInfoProvider()
                LatencyJob(
                    application, testRunner, telephonyStateProvider, subscriptionSelector, monitor, config,
                    networkIdentifier, eventSource, radioInfoProvider, errorReporter, listener
                )
            }
            // SEND_RESULTS runs with no arguments. SEND_DAILY_RESULTS passes the single argument
            // "daily".
            JobType.SEND_RESULTS -> createJobRunner(JobType.SEND_RESULTS, emptyList())
            JobType.SEND_DAILY_RESULTS -> createJobRunner(JobType.SEND_DAILY_RESULTS, listOf("daily"))
            // The runner receives JobType.SEND_RESULTS, not SEND_SINGLE_TASK_RESULT, with docId as
            // its only argument. For docId "abc", the runner gets SEND_RESULTS and listOf("abc").
            JobType.SEND_SINGLE_TASK_RESULT -> createJobRunner(JobType.SEND_RESULTS, listOf(docId))
            // The three location types share one constructor, and the second argument is true
            // unless the type is OPTIONAL_LOCATION. For example, VALID_LOCATION gives true,
            // MANDATORY_LOCATION gives true and OPTIONAL_LOCATION gives false. The job also gets
            // the enum name as its first argument.
            JobType.VALID_LOCATION,
            JobType.MANDATORY_LOCATION,
            JobType.OPTIONAL_LOCATION -> LocationJob(
                jobType.name,
                jobType != JobType.OPTIONAL_LOCATION,
                container.locationProvider(),
                container.eventSource(),
                sharedState
            )
            // The fresh-location job reuses the shared packetStats instance alongside
            // locationProvider.
            JobType.FRESH_LOCATION_OR_WIFI_IP -> FreshLocationJob(
                container.eventSource(), container.locationProvider(), packetStats(), sharedState
            )
            // ConnectivityJobFactory and its ConnectivityPreferences are built once. The
            // preferences are created only if the factory slot is still empty.
            JobType.CONNECTIVITY_ASSISTANT -> {
                val components = container
                if (components.connectivityJobFactory == null) {
                    val networkIdentifier = components.networkIdentifier()
                    if (components.connectivityPreferences == null) {
                        // The cast requires preferencesStore() to return a SharedPreferencesStore
                        // and throws ClassCastException for any other implementation.
                        components.connectivityPreferences =
                            ConnectivityPreferences(components.preferencesStore() as SharedPreferencesStore)
                    }
                    components.connectivityJobFactory = ConnectivityJobFactory(
                        networkIdentifier, components.connectivityPreferences, components.deviceInfo()
                    )
                }
                val connectivityJobFactory = components.connectivityJobFactory
                val listener = sharedState
                val eventSource = container.eventSource()
                val application = container.application()
                // A single ServiceHolder is cached on the container and handed to every
                // connectivity check job.
                if (components.serviceHolder == null) {
                    components.serviceHolder = ServiceHolder()
                }
                ConnectivityCheckJob(connectivityJobFactory, eventSource, application, components.serviceHolder, listener)
            }
            // UDP passes serviceStateDetectorFactory itself, not a detector, so the job can create
            // detectors on its own.
            JobType.UDP -> {
                val application = container.application()
                val testRunner = networkTestRunner
                val eventSource = container.eventSource()
                val listener = sharedState
                val subscriptionSelector = container.subscriptionSelector()
                val serviceStateDetectorFactory = container.serviceStateDetectorFactory()
                val networkIdentifier = container.networkIdentifier()
                val errorReporter = container.errorReporter()
                UdpJob(
                    application, testRunner, eventSource, serviceStateDetectorFactory,
                    subscriptionSelector, errorReporter, networkIdentifier, listener
                )
            }
            // Each throughput job gets a new ThroughputHelper, a new executor from createScheduler
            // and a new detector bound to the currently selected subscription. Only the test
            // runner is shared.
            JobType.THROUGHPUT_DOWNLOAD -> {
                val application = container.application()
                val testRunner = networkTestRunner
                val eventSource = container.eventSource()
                val listener = sharedState
                container.dispatcher()
                ThroughputDownloadJob(
                    application, testRunner, eventSource, listener, ThroughputHelper(), createScheduler(),
                    getServiceStateDetector(), container.connectionTracker()
                )
            }
            // VIDEO combines cached video helpers with a subscription snapshot that is computed
            // fresh for each job.
            JobType.VIDEO -> {
                val testRunner = networkTestRunner
                val components = container
                if (components.videoTestSettings == null) {
                    components.videoTestSettings = VideoTestSettings()
                }
                val videoTestSettings = components.videoTestSettings
                val eventSource = container.eventSource()
                val networkIdentifier = container.networkIdentifier()
                val listener = sharedState
                val connectivityStateProvider = container.connectivityStateProvider()
                // Picks the first SIM subscription whose telephony manager reports DATA_CONNECTED.
                // A null telephonyManager compares unequal and is skipped. A SecurityException
                // counts as not connected. With no match, the result is null.
                val connectedSubscription = container.simSubscriptions().firstOrNull {
                    try {
                        it.telephonyManager?.dataState == TelephonyManager.DATA_CONNECTED
                    } catch (se: SecurityException) {
                        // the data state can't be read without the needed permission
                        false
                    }
                }
                // The snapshot pairs the matched subscription with the id, carrier, slot and
                // country code read from SdkHolder.instance.subscriptionInfo(), not from the
                // matched subscription. With no connected subscription, VideoJob receives null.
                val subscriptionSnapshot = if (connectedSubscription != null) {
                    val subscriptionInfo = SdkHolder.instance.subscriptionInfo()
                    SubscriptionSnapshot(
                        connectedSubscription,
                        subscriptionInfo.subscriptionId,
                        subscriptionInfo.carrier,
                        subscriptionInfo.simSlot,
                        subscriptionInfo.countryCode
                    )
                } else {
                    null
                }
                val versionInfo = container.versionInfo()
                // VideoEventHandler, VideoAnalytics and VideoPlayerTracker are each built from
                // versionInfo and cached in separate slots.
                if (components.videoEventHandler == null) {
                    components.videoEventHandler = VideoEventHandler(components.versionInfo())
                }
                val videoEventHandler = components.videoEventHandler
                if (components.videoAnalytics == null) {
                    components.videoAnalytics = VideoAnalytics(components.versionInfo())
                }
                val videoAnalytics = components.videoAnalytics
                if (components.videoPlayerTracker == null) {
                    components.videoPlayerTracker = VideoPlayerTracker(components.versionInfo())
                }
                val videoPlayerTracker = components.videoPlayerTracker
                if (components.placeholderHolder == null) {
                    components.placeholderHolder = PlaceholderHolder()
                }
                val placeholderHolder = components.placeholderHolder
                // The VideoPlayer is built once and requires configRepository() to be a
                // CachedConfigRepository, since the cast throws otherwise. Its config is read only
                // at that first build.
                if (components.videoPlayer == null) {
                    val config = (components.configRepository() as CachedConfigRepository).config()
                    if (components.videoTrafficReader == null) {
                        components.videoTrafficReader = VideoTrafficReader(components.trafficStatsProvider())
                    }
                    components.videoPlayer = VideoPlayer(config, components.videoTrafficReader)
                }
                val videoPlayer = components.videoPlayer
                val holder = SdkHolder.instance
                // taskContext().load() is called each time a VideoJob is created, while the player
                // capabilities and URL provider come from the holder.
                VideoJob(
                    testRunner,
                    videoTestSettings,
                    eventSource,
                    networkIdentifier,
                    listener,
                    connectivityStateProvider,
                    subscriptionSnapshot,
                    versionInfo,
                    videoEventHandler,
                    videoAnalytics,
                    videoPlayerTracker,
                    placeholderHolder,
                    videoPlayer,
                    container.taskContext().load(),
                    holder.playerCapabilities(),
                    holder.playerUrlProvider()
                )
            }
            // Every NEW_VIDEO collaborator that is cached here is stored on SdkHolder.instance.
            // The event store and the dispatcher chain are then shared process-wide, not per
            // container.
            JobType.NEW_VIDEO -> {
                val holder = SdkHolder.instance
                // VideoEventStore wraps a VideoEventBuffer. The buffer is filled first so the
                // store never receives an empty slot.
                if (holder.videoEventStore == null) {
                    if (holder.videoEventBuffer == null) {
                        holder.videoEventBuffer = VideoEventBuffer()
                    }
                    holder.videoEventStore = VideoEventStore(holder.videoEventBuffer, holder.errorReporter())
                }
                val videoEventStore = holder.videoEventStore
                val networkIdentifier = container.networkIdentifier()
                val videoSettingsReader = holder.videoSettingsReader()
                val listener = sharedState
                // The dispatcher depends on the collector, which depends on frame stats and a
                // listener factory. The nested null checks build only the missing layers,
                // innermost first.
                if (holder.videoEventDispatcher == null) {
                    if (holder.videoEventCollector == null) {
                        val application = holder.application()
                        val eventSource = holder.eventSource()
                        val dispatcher = holder.dispatcher()
                        val playerStore = holder.playerStore()
                        if (holder.videoFrameStats == null) {
                            holder.videoFrameStats = VideoFrameStats()
                        }
                        val videoFrameStats = holder.videoFrameStats
                        val executor = holder.executor()
                        if (holder.videoEventListenerFactory == null) {
                            holder.videoEventListenerFactory = VideoEventListenerFactory(holder.versionInfo())
                        }
                        holder.videoEventCollector = VideoEventCollector(
                            application, eventSource, dispatcher, playerStore, videoFrameStats, executor,
                            holder.videoEventListenerFactory, holder.versionInfo()
                        )
                    }
                    holder.videoEventDispatcher = VideoEventDispatcher(
                        holder.videoEventCollector, holder.videoSettingsReader(), holder.videoConfig()
                    )
                }
                val videoEventDispatcher = holder.videoEventDispatcher
                NewVideoJob(videoEventStore, networkIdentifier, videoSettingsReader, videoEventDispatcher, container.errorReporter(), listener)
            }
            // DAILY reads player capabilities and the URL provider from the holder, and every
            // other input from the container. The API level is captured at creation.
            JobType.DAILY -> {
                val signalInfoProvider = container.signalInfoProvider()
                val connectivityStateProvider = container.connectivityStateProvider()
                val eventSource = container.eventSource()
                val listener = sharedState
                val currentApiLevel = apiLevel
                val subscriptionSelector = container.subscriptionSelector()
                val cellInfoProvider = container.cellInfoProvider()
                val holder = SdkHolder.instance
                val playerUrlProvider = holder.playerUrlProvider()
                val playerCapabilities = holder.playerCapabilities()
                DailyJob(
                    signalInfoProvider,
                    connectivityStateProvider,
                    currentApiLevel,
                    eventSource,
                    subscriptionSelector,
                    cellInfoProvider,
                    playerUrlProvider,
                    playerCapabilities,
                    container.processStats(),
                    container.versionInfo(),
                    container.dataUsage(),
                    container.connectionTracker(),
                    listener
                )
            }
            // PublicIpJob shares the cached packetStats with the CORE and fresh-location jobs.
            JobType.PUBLIC_IP -> PublicIpJob(
                packetStats(), container.eventSource(), container.telephonyStateProvider(), sharedState, container.dataUsageProvider()
            )
            // ReflectionJob receives only the application, eventSource, connectivityStateProvider,
            // signalInfoProvider and the shared listener.
            JobType.REFLECTION -> {
                val application = container.application()
                val eventSource = container.eventSource()
                val connectivityStateProvider = container.connectivityStateProvider()
                apiLevel
                val signalInfoProvider = container.signalInfoProvider()
                ReflectionJob(application, eventSource, connectivityStateProvider, signalInfoProvider, sharedState)
            }
            // Each traceroute job gets its own TracerouteHelper, ThroughputHelper and executor. It
            // receives serviceStateDetectorFactory and subscriptionSelector, not a detector built
            // in advance.
            JobType.TRACEROUTE -> {
                val application = container.application()
                val eventSource = container.eventSource()
                val tracerouteHelper = TracerouteHelper()
                container.dispatcher()
                TracerouteJob(
                    application, eventSource, tracerouteHelper, ThroughputHelper(), createScheduler(),
                    container.serviceStateDetectorFactory(), container.subscriptionSelector(), container.networkIdentifier(),
                    container.errorReporter(), sharedState
                )
            }
            // settingsStore here comes from SdkHolder.instance, while eventSource comes from the
            // container.
            JobType.TRIM_DATABASE_TABLES -> TrimDatabaseJob(
                SdkHolder.instance.settingsStore(), container.eventSource(), sharedState
            )
            // connectionInfo is taken from SdkHolder.instance, not from the container.
            JobType.LOW_DATA_TRANSFER -> LowDataTransferJob(SdkHolder.instance.connectionInfo(), container.eventSource(), sharedState)
            // Unlike most jobs, SchedulerInfoJob takes the shared listener as its first argument.
            JobType.SCHEDULER_INFO -> SchedulerInfoJob(sharedState, container.networkIdentifier(), container.eventSource())
            // Built like THROUGHPUT_DOWNLOAD, with fresh helper, executor and detector per job and
            // the shared test runner.
            JobType.THROUGHPUT_UPLOAD -> {
                val application = container.application()
                val testRunner = networkTestRunner
                val eventSource = container.eventSource()
                val listener = sharedState
                container.dispatcher()
                ThroughputUploadJob(
                    application, testRunner, eventSource, listener, ThroughputHelper(), createScheduler(),
                    getServiceStateDetector(), container.connectionTracker()
                )
            }
            // Same wiring as the other throughput jobs, plus locationProvider placed before
            // connectionTracker.
            JobType.THROUGHPUT_SERVER_RESPONSE -> {
                val application = container.application()
                val testRunner = networkTestRunner
                val eventSource = container.eventSource()
                val listener = sharedState
                container.dispatcher()
                ThroughputServerResponseJob(
                    application, testRunner, eventSource, listener, ThroughputHelper(), createScheduler(),
                    getServiceStateDetector(), container.locationProvider(), container.connectionTracker()
                )
            }
            // apiLevel is read at creation and passed as the final argument.
            JobType.FLUSH_CONNECTION_INFO -> {
                val eventSource = container.eventSource()
                val connectionTracker = container.connectionTracker()
                val listener = sharedState
                val signalInfoProvider = container.signalInfoProvider()
                val connectivityStateProvider = container.connectivityStateProvider()
                FlushConnectionInfoJob(
                    eventSource, connectionTracker, listener, signalInfoProvider, connectivityStateProvider, apiLevel
                )
            }
            // Wired like the other throughput jobs, so a fresh detector reflects the subscription
            // selected at creation.
            JobType.THROUGHPUT_ICMP -> {
                val application = container.application()
                val testRunner = networkTestRunner
                val eventSource = container.eventSource()
                val listener = sharedState
                container.dispatcher()
                ThroughputIcmpJob(
                    application, testRunner, eventSource, listener, ThroughputHelper(), createScheduler(),
                    getServiceStateDetector(), container.connectionTracker()
                )
            }
            // WifiScanResults is built from sdkSettings and cached. The Wi-Fi and cellular state
            // providers come from the shared getters.
            JobType.WIFI_SCAN -> {
                val eventSource = container.eventSource()
                val listener = sharedState
                val locationProvider = container.locationProvider()
                val cellInfoProvider = container.cellInfoProvider()
                val connectivityStateProvider = container.connectivityStateProvider()
                val signalInfoProvider = container.signalInfoProvider()
                val currentApiLevel = apiLevel
                val connectionTracker = container.connectionTracker()
                val components = container
                if (components.wifiScanResults == null) {
                    components.wifiScanResults = WifiScanResults(components.sdkSettings())
                }
                val wifiScanResults = components.wifiScanResults
                WifiScanJob(
                    eventSource, locationProvider, cellInfoProvider,
                    connectivityStateProvider, signalInfoProvider, currentApiLevel,
                    listener, connectionTracker, wifiScanResults,
                    wifiStateProvider, cellularStateProvider
                )
            }
            // Uses the same cached Wi-Fi and cellular providers as WIFI_SCAN, plus sdkSettings.
            JobType.WIFI_INFORMATION_ELEMENTS -> WifiInformationElementsJob(
                container.connectivityStateProvider(), container.eventSource(), container.sdkSettings(),
                wifiStateProvider, cellularStateProvider, sharedState
            )
            // The logger and event listener are cached on SdkHolder.instance, while the
            // runner-like inputs such as taskContext, telemetry and systemInfo come from the
            // container. The job type passed in is always SEND_MLVIS_LOGS.
            JobType.SEND_MLVIS_LOGS -> {
                val application = container.application()
                val taskContext = container.taskContext()
                val errorReporter = container.errorReporter()
                val eventSource = container.eventSource()
                val listener = sharedState
                val telemetry = container.telemetry()
                val systemInfo = container.systemInfo()
                val telephonyStateProvider = container.telephonyStateProvider()
                val holder = SdkHolder.instance
                // MlvisLogger needs an MlvisFileStore and an MlvisLogFormatter, and each is cached
                // in its own holder slot before the logger is built.
                if (holder.mlvisLogger == null) {
                    val loggerApplication = holder.application()
                    val deviceInfo = holder.deviceInfo()
                    val logStore = holder.logStore()
                    val trafficStatsProvider = holder.trafficStatsProvider()
                    if (holder.mlvisFileStore == null) {
                        holder.mlvisFileStore = MlvisFileStore(holder.application())
                    }
                    val mlvisFileStore = holder.mlvisFileStore
                    val loggerErrorReporter = holder.errorReporter()
                    if (holder.mlvisLogFormatter == null) {
                        holder.mlvisLogFormatter = MlvisLogFormatter()
                    }
                    holder.mlvisLogger = MlvisLogger(
                        loggerApplication, deviceInfo, logStore, trafficStatsProvider, mlvisFileStore,
                        loggerErrorReporter, holder.mlvisLogFormatter
                    )
                }
                val mlvisLogger = holder.mlvisLogger
                // MlvisEventListener is built from the holder's logStore, deviceInfo,
                // connectivityStateProvider and errorReporter and is shared across jobs.
                if (holder.mlvisEventListener == null) {
                    holder.mlvisEventListener = MlvisEventListener(
                        holder.logStore(), holder.deviceInfo(), holder.connectivityStateProvider(), holder.errorReporter()
                    )
                }
                val mlvisEventListener = holder.mlvisEventListener
                SendMlvisLogsJob(
                    application,
                    taskContext,
                    telemetry,
                    errorReporter,
                    eventSource,
                    systemInfo,
                    telephonyStateProvider,
                    mlvisLogger,
                    mlvisEventListener,
                    listener,
                    JobType.SEND_MLVIS_LOGS
                )
            }
            // HTTP HEAD latency uses the shared networkTestRunner, so its first creation may build
            // the whole runner graph.
            JobType.HTTP_HEAD_LATENCY -> HttpHeadLatencyJob(networkTestRunner, container.eventSource(), sharedState)
        }
    }
}
