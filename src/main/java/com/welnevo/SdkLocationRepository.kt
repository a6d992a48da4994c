/*
 * Keeps the latest device location. Fixes from the MeasurementSource flow into updateLocation,
 * which rounds the coordinates per config and falls back to the previous location for an invalid
 * fix. It then notifies listeners, persists the value when GDPR consent is granted and reschedules
 * a timeout runnable. At construction the repository registers itself with the measurement source
 * and the timeout scheduler and restores the saved location. Location and state listeners sit in
 * two lists, each guarded by its own lock. Removing the last listener of both kinds stops
 * measurement and clears pending timeouts.
 */
package com.welnevo

import java.math.RoundingMode
import java.util.concurrent.Executor

internal class SdkLocationRepository(
    private val executor: Executor,
    private val measurementSource: MeasurementSource,
    private val connectionMonitor: ConnectionMonitor,
    private val deviceStateChecker: DeviceStateChecker,
    private val keyValueStore: KeyValueStore,
    private val jsonConverter: JsonCodec,
    private val timeoutScheduler: TimeoutScheduler,
    private val errorReporter: ErrorReporter,
    private val consentChecker: ConsentChecker,
    private val configProvider: SdkConfigRepo
) : LocationRepository,
    MeasurementSource.Listener,
    LocationRepository.LocationStateListener {

    /**
     * Each listener list is guarded by its own monitor, separate from the repository lock that
     * updateLocation uses.
     */
    private val locationListeners = ArrayList<LocationRepository.LocationListener>()
    private val stateListeners = ArrayList<LocationRepository.LocationStateListener>()
    /**
     * After init this always holds either the restored value or a location that passed
     * hasValidCoordinates in updateLocation.
     */
    private var lastLocation: DeviceLocation = DeviceLocation()

    init {
        measurementSource.setListener(this@SdkLocationRepository)
        timeoutScheduler.setTimeoutListener(this@SdkLocationRepository)

        // Gives getLastLocation a value before any new fix arrives.
        lastLocation = readSavedLocation()
        Logger.debug("SdkLocationRepository", "Last device location: $lastLocation")
    }

    companion object {
        private const val KEY_LAST_LOCATION = "key_last_location"

        /**
         * The measurement source's current result is read only when a location permission is held.
         * The permission check also starts the connection monitor.
         */
        private fun initialiseLocation(repository: SdkLocationRepository) {
            Logger.debug("SdkLocationRepository", "Initialise location repository")
            val isInitialised = repository.hasLocationPermission()
            Logger.debug("SdkLocationRepository", "isInitialised: $isInitialised")
            if (isInitialised) {
                Logger.debug("SdkLocationRepository", "Getting last location")
                repository.fetchLastLocation()
            }
        }

        /**
         * Without permission, onError re-delivers the current lastLocation to location listeners
         * rather than leaving them without a callback.
         */
        private fun requestLocationNow(repository: SdkLocationRepository) {
            val isInitialised = repository.hasLocationPermission()
            Logger.debug("SdkLocationRepository", "Request new location. Is initialised: $isInitialised")

            if (isInitialised) {
                Logger.debug("SdkLocationRepository", "Requesting location...")
                repository.measurementSource.start()
            } else {
                repository.onError("Cannot initialise for new location request")
            }
        }
    }

    override fun initialise() {
        executor.execute {
            initialiseLocation(this)
        }
    }

    /**
     * Only the persisted copy is removed; the in-memory lastLocation is unchanged.
     */
    override fun clearLastLocation() {
        Logger.debug("SdkLocationRepository", "Clearing last location...")
        try {
            keyValueStore.remove(KEY_LAST_LOCATION)
        } catch (e: Exception) {
            Logger.logException("SdkLocationRepository", e)
        }
    }

    /**
     * Reads the field without taking the repository lock.
     */
    override fun getLastLocation() = lastLocation

    /**
     * An invalid result still runs updateLocation with the previous lastLocation. Listeners are
     * therefore notified, the timeout restarted and the value saved again even when nothing new
     * arrived.
     */
    override fun fetchLastLocation() {
        val lastLocationResult = measurementSource.getResult()
        Logger.debug("SdkLocationRepository", "lastLocationResult received: $lastLocationResult")
        synchronized(this) {
            if (lastLocationResult.hasValidCoordinates()) {
                updateLocation(lastLocationResult)
            } else {
                updateLocation(lastLocation)
            }
        }
    }

    override fun onLocationStateChanged() {
        synchronized(stateListeners) {
            stateListeners.forEach { it.onLocationStateChanged() }
        }
    }

    private fun readSavedLocation(): DeviceLocation {
        val lastSavedLocationJson = keyValueStore.getString(KEY_LAST_LOCATION, "")
        // The cast requires the codec to return a DeviceLocation. The copy marks the restored
        // value's source as saved.
        return (jsonConverter.fromJson(lastSavedLocationJson) as DeviceLocation).copy(source = "saved")
    }

    /**
     * Has a side effect: every successful check starts the connection monitor.
     */
    private fun hasLocationPermission(): Boolean {
        if (deviceStateChecker.hasAnyLocationPermission()) {
            connectionMonitor.start()
            return true
        }
        Logger.warn("SdkLocationRepository", "Does not have any location permissions")
        return false
    }

    /**
     * Returns early while either list has listeners, and each check takes only its own list's
     * lock. Measurement and timeouts stop only when both lists are empty.
     */
    private fun stopIfIdle() {
        synchronized(locationListeners) {
            if (locationListeners.isNotEmpty()) {
                return
            }
        }
        synchronized(stateListeners) {
            if (stateListeners.isNotEmpty()) {
                return
            }
        }

        measurementSource.stop()
        // A null token removes every pending callback and message on that handler, including any
        // posted timeout runnable.
        timeoutScheduler.handler.removeCallbacksAndMessages(null)
    }

    override fun onResult(deviceLocation: DeviceLocation) {
        Logger.debug("SdkLocationRepository", "onLocationReceived time: ${deviceLocation.time}")
        // Taking the repository lock serialises this update with fetchLastLocation and the
        // critical section inside updateLocation.
        synchronized(this) {
            updateLocation(deviceLocation)
        }
    }

    /**
     * Listeners receive the unchanged lastLocation, so an error looks to them like a repeat of the
     * last fix.
     */
    override fun onError(errorMessage: String) {
        Logger.debug("SdkLocationRepository", "Error requesting the location: $errorMessage")
        notifyLocationListeners(lastLocation)
    }

    override fun requestNewLocation() {
        Logger.debug("SdkLocationRepository", "Request new location")
        executor.execute {
            requestLocationNow(this)
        }
    }

    /**
     * Only LOCATION_HAS_IMPROVED is handled. It stops the source directly, even while listeners
     * remain, unlike stopIfIdle.
     */
    fun unregisterTrigger(rule: AbstractRule) {
        Logger.debug("SdkLocationRepository", "unregisterForTrigger ${rule.triggerType()}")
        when (rule.triggerType()) {
            CallState.LOCATION_HAS_IMPROVED -> {
                measurementSource.stop()
            }
            else -> Logger.debug("SdkLocationRepository", "${rule.triggerType()} type not handled for location")
        }
    }

    override fun addStateListener(listener: LocationRepository.LocationStateListener) {
        synchronized(stateListeners) {
            stateListeners.add(listener)
        }
    }

    override fun removeStateListener(listener: LocationRepository.LocationStateListener) {
        synchronized(stateListeners) {
            stateListeners.remove(listener)
        }
        // Runs after the list lock is released, and re-checks both lists itself.
        stopIfIdle()
    }

    override fun containsStateListener(listener: LocationRepository.LocationStateListener): Boolean {
        synchronized(stateListeners) {
            return stateListeners.contains(listener)
        }
    }

    /**
     * Only LOCATION_HAS_IMPROVED starts measurement; other trigger types are logged and ignored.
     */
    fun registerTrigger(rule: AbstractRule) {
        Logger.debug("SdkLocationRepository", "registerForTrigger ${rule.triggerType()}")
        when (rule.triggerType()) {
            CallState.LOCATION_HAS_IMPROVED -> {
                measurementSource.start()
            }
            else -> Logger.debug("SdkLocationRepository", "${rule.triggerType()} type not handled for location")
        }
    }

    override fun addLocationListener(
        listener: LocationRepository.LocationListener
    ) {
        synchronized(locationListeners) {
            locationListeners.add(listener)
        }
    }

    override fun removeLocationListener(
        listener: LocationRepository.LocationListener
    ) {
        synchronized(locationListeners) {
            locationListeners.remove(listener)
        }
        // May stop measurement once this was the last listener of either kind.
        stopIfIdle()
    }

    override fun containsLocationListener(
        listener: LocationRepository.LocationListener
    ): Boolean {
        synchronized(locationListeners) {
            return locationListeners.contains(listener)
        }
    }

    /**
     * Listeners are called on the caller's thread while the list lock is held. Calls from
     * updateLocation also hold the repository lock.
     */
    private fun notifyLocationListeners(deviceLocation: DeviceLocation) {
        synchronized(locationListeners) {
            locationListeners.forEach { it.onLocationUpdated(deviceLocation) }
        }
    }

    /**
     * Without GDPR consent nothing is written, though listeners were already notified.
     * Serialisation or store failures are logged and reported, never thrown.
     */
    private fun saveLastLocation(deviceLocation: DeviceLocation) {
        if (consentChecker.hasGdprConsent().not()) {
            Logger.debug("SdkLocationRepository", "Not saving location because GDPR consent is not granted.")
            return
        }

        try {
            val updatedLocation = jsonConverter.toJson(deviceLocation) as String
            keyValueStore.putString(KEY_LAST_LOCATION, updatedLocation)
        } catch (e: Exception) {
            Logger.logException("SdkLocationRepository", e)
            errorReporter.report("Error in saveLastLocation saving location: $deviceLocation", e)
        }
    }

    /**
     * Example: with coordinateDecimals 2, a latitude of 51.23456 becomes 51.23, and 51.235 becomes
     * 51.24 under HALF_UP. The decimal string of the double is scaled, not its binary value. A
     * setting of -1 or below leaves coordinates as received.
     */
    private fun updateLocation(deviceLocation: DeviceLocation) {
        Logger.debug("SdkLocationRepository", "updatedLocation() called with: deviceLocation = $deviceLocation")

        val roundingDecimals = configProvider.currentConfig().locationSettings.coordinateDecimals
        var roundedLocation = deviceLocation

        if (roundingDecimals > -1) {
            val roundedLatitude =
                deviceLocation.latitude.toBigDecimal()
                    .setScale(roundingDecimals, RoundingMode.HALF_UP).toDouble()
            val roundedLongitude =
                deviceLocation.longitude.toBigDecimal()
                    .setScale(roundingDecimals, RoundingMode.HALF_UP).toDouble()
            roundedLocation = deviceLocation.copy(latitude = roundedLatitude, longitude = roundedLongitude)
            Logger.debug(
                "SdkLocationRepository",
                "updatedLocation()  Rounded latitude ${deviceLocation.latitude} with $roundingDecimals decimals to ${roundedLocation.latitude}"
            )
            Logger.debug(
                "SdkLocationRepository",
                "updatedLocation() Rounded longitude ${deviceLocation.longitude} with $roundingDecimals decimals to ${roundedLocation.longitude}"
            )
        }

        synchronized(this) {
            // Every update cancels pending callbacks and posts a new timeout after timeoutMs. The
            // runnable receives roundedLocation even when that fix is invalid and lastLocation is
            // kept.
            timeoutScheduler.handler.removeCallbacksAndMessages(null)
            timeoutScheduler.handler.postDelayed(
                /* runnable = */ timeoutScheduler.createTimeoutRunnable(roundedLocation),
                /* delayMillis = */ timeoutScheduler.timeoutConfig().timeoutMs
            )

            // An invalid fix keeps the previous location, so lastLocation is never overwritten by
            // bad coordinates.
            val newLocation = if (roundedLocation.hasValidCoordinates().not()) {
                lastLocation
            } else {
                roundedLocation
            }
            lastLocation = newLocation

            notifyLocationListeners(newLocation)
            // The save happens after listeners are notified.
            saveLastLocation(newLocation)

            connectionMonitor.start()
        }
    }
}
