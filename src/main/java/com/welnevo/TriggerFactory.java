/*
 * Builds the rule object that watches for each CallState trigger type and wires it to the monitor
 * or source it listens to. Shared monitors and sources are cached in fields of the SdkComponents
 * container. Each is created on first request and reused afterwards, so every rule of one family
 * observes the same instance, such as the three Wi-Fi connection rules. Because the cache lives on
 * the container, another factory built over the same container reuses those instances.
 * createTriggers turns a list of names into rules by calling createTrigger once per name.
 */
package com.welnevo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.NoWhenBranchMatchedException;

/**
 * TriggerFactory creates the trigger rule for each trigger type and lazily creates
 * the shared monitors and sources those rules use.
 */
public final class TriggerFactory {

    /**
     * Supplies both the dependency getters and the mutable cache fields this factory fills in.
     */
    public final SdkComponents container;

    public TriggerFactory(SdkComponents container) {
        this.container = container;
    }

    /**
     * Creates the trigger rule for the given trigger type.
     * Returns null when the trigger type is null.
     */
    public final AbstractRule createTrigger(final CallState triggerName) {
        // A null type yields null instead of throwing, and createTriggers relies on this to skip
        // names it cannot resolve.
        if (triggerName == null) {
            return null;
        }
        switch (triggerName) {
            case WIFI_CONNECTED_TO_SSID: {
                WifiMonitor wifiMonitor = getWifiMonitor();
                // The SSID info is also cached on the container, so every SSID rule shares one
                // instance; the plain connected and disconnected rules get null in its place.
                if (container.wifiSsidInfo == null) {
                    container.wifiSsidInfo = new WifiSsidInfo();
                }
                // Example: requesting WIFI_CONNECTED_TO_SSID and then WIFI_DISCONNECTED yields two
                // rules holding the same WifiMonitor, because getWifiMonitor creates it only on
                // the first call.
                return new WifiConnectionRule(
                        WifiState.CONNECTED_TO_SSID,
                        wifiMonitor,
                        container.wifiSsidInfo
                );
            }
            case WIFI_CONNECTED: {
                return new WifiConnectionRule(
                        WifiState.CONNECTED,
                        getWifiMonitor(),
                        null
                );
            }
            case WIFI_DISCONNECTED: {
                return new WifiConnectionRule(
                        WifiState.DISCONNECTED,
                        getWifiMonitor(),
                        null
                );
            }
            case WIFI_ON: {
                return new WifiPowerRule(
                        WifiPowerState.ON,
                        getWifiPowerMonitor()
                );
            }
            case WIFI_OFF: {
                return new WifiPowerRule(
                        WifiPowerState.OFF,
                        getWifiPowerMonitor()
                );
            }
            case CELLULAR_CONNECTED: {
                return new CellularConnectionRule(
                        CellularState.CONNECTED,
                        getNetworkMonitor()
                );
            }
            case CELLULAR_DISCONNECTED: {
                return new CellularConnectionRule(
                        CellularState.DISCONNECTED,
                        getNetworkMonitor()
                );
            }
            // Power, boot, shutdown, battery, screen and call-state rules take their sources
            // straight from container getters; this factory caches nothing for them.
            case POWER_CONNECTED: {
                return new PowerRule(
                        PowerState.CONNECTED,
                        container.getPowerSource()
                );
            }
            case POWER_DISCONNECTED: {
                return new PowerRule(
                        PowerState.DISCONNECTED,
                        container.getPowerSource()
                );
            }
            case DEVICE_BOOT:
                return new DeviceBootRule(container.getDeviceBootSource());
            case DEVICE_SHUTDOWN:
                return new DeviceShutdownRule(container.getDeviceShutdownTrigger());
            case BATTERY_LOW:
                return new BatteryRule(
                        BatteryLevel.LOW,
                        container.getBatteryMonitor()
                );
            case BATTERY_OK:
                return new BatteryRule(
                        BatteryLevel.OK,
                        container.getBatteryMonitor()
                );
            case SCREEN_ON:
                return new ScreenRule(
                        ScreenState.SCREEN_ON,
                        container.getScreenMonitor()
                );
            case SCREEN_OFF:
                return new ScreenRule(
                        ScreenState.SCREEN_OFF,
                        container.getScreenMonitor()
                );
            case ON_CALL:
                return new CallStateRule(
                        CallPresence.ON_CALL,
                        container.getCallStateTriggerDataSource()
                );
            case NOT_ON_CALL:
                return new CallStateRule(
                        CallPresence.NOT_ON_CALL,
                        container.getCallStateTriggerDataSource()
                );
            /*Audio Activity triggers */
            case AUDIO_ON_CALL:
            case AUDIO_NOT_ON_CALL:
            case AUDIO_ON_TELEPHONY_CALL:
            case AUDIO_NOT_ON_TELEPHONY_CALL:
            case AUDIO_ON_VOIP_CALL:
            case AUDIO_NOT_ON_VOIP_CALL: {
                // Finds the AudioCallType constant whose getCallState equals the requested type by
                // scanning all constants in declaration order. If none maps back to it,
                // NoSuchElementException is thrown, so every case label in this group needs a
                // matching AudioCallType constant; the later groups use the same reverse lookup
                // over their own enums.
                AudioCallType type =
                        Arrays.stream(AudioCallType.values())
                                .filter(callStateType -> callStateType.getCallState() == triggerName)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));
                // All six audio call types share one AudioCallMonitor, built once from the
                // container's audio manager, client policy and executor.
                if (container.audioCallMonitor == null) {
                    container.audioCallMonitor = new AudioCallMonitor(
                            container.getAudioManager(),
                            container.getClientPolicy(),
                            container.getExecutor());
                }
                AudioCallMonitor monitor = container.audioCallMonitor;
                return new AudioCallRule(type, monitor);
            }
            case LOCATION_HAS_IMPROVED: {
                LocationEvent locationEvent =
                        LocationEvent.LOCATION_HAS_IMPROVED;
                // Improved and expired events use separate cached sources, even though both are
                // built from the same location repository and settings.
                if (container.locationImprovedSource == null) {
                    container.locationImprovedSource = new LocationImprovedSource(
                            container.getLocationRepository(),
                            container.getLocationSettings());
                }
                LocationImprovedSource listener = container.locationImprovedSource;
                return new LocationEventRule(locationEvent, listener);
            }
            case LOCATION_EXPIRED: {
                LocationEvent locationEvent =
                        LocationEvent.LOCATION_EXPIRED;
                if (container.locationExpiredSource == null) {
                    container.locationExpiredSource = new LocationExpiredSource(
                            container.getLocationRepository(),
                            container.getLocationSettings());
                }
                LocationExpiredSource listener = container.locationExpiredSource;
                return new LocationEventRule(locationEvent, listener);
            }
            /*Location trigger*/
            case LOCATION_ENABLED_MANDATORY:
                // The four location-setting events share one LocationConnectionSource through
                // createLocationTrigger.
                return createLocationTrigger(LocationSettingEvent.LOCATION_ENABLED_MANDATORY);
            case LOCATION_ENABLED_OPTIONAL:
                return createLocationTrigger(LocationSettingEvent.LOCATION_ENABLED_OPTIONAL);
            case LOCATION_DISABLED_MANDATORY:
                return createLocationTrigger(LocationSettingEvent.LOCATION_DISABLED_MANDATORY);
            case LOCATION_DISABLED_OPTIONAL:
                return createLocationTrigger(LocationSettingEvent.LOCATION_DISABLED_OPTIONAL);
            case APP_LIFECYCLE:
                // The lifecycle, foreground and background rules all share the monitor returned by
                // getAppStateMonitor.
                return new AppLifecycleRule(getAppStateMonitor());
            case APP_FOREGROUND:
                return new AppForegroundRule(getAppStateMonitor());
            case APP_BACKGROUND:
                return new AppBackgroundRule(getAppStateMonitor());
            case APP_BUCKET_ACTIVE:
            case APP_BUCKET_WORKING_SET:
            case APP_BUCKET_FREQUENT:
            case APP_BUCKET_RARE:
            case APP_BUCKET_RESTRICTED: {
                /* Device State triggers*/
                AppStandbyBucket bucket =
                        Arrays.stream(AppStandbyBucket.values())
                                .filter(callStateType -> callStateType.getCallState() == triggerName)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));
                // All five standby-bucket rules share one DeviceStateMonitor, which wraps whatever
                // device state source the container supplies on first creation.
                if (container.deviceStateMonitor == null) {
                    container.deviceStateMonitor = new DeviceStateMonitor(container.getDeviceStateSource());
                }
                DeviceStateMonitor monitor = container.deviceStateMonitor;
                return new AppBucketRule(monitor, bucket);
            }
            case TWO_G_CONNECTED:
            case TWO_G_DISCONNECTED:
            case THREE_G_CONNECTED:
            case THREE_G_DISCONNECTED:
            case FOUR_G_CONNECTED:
            case FOUR_G_DISCONNECTED:
            case FIVE_G_CONNECTED:
            case FIVE_G_DISCONNECTED:
            case FIVE_G_AVAILABLE:
            case FIVE_G_MMWAVE_ENABLED:
            case FIVE_G_MMWAVE_DISABLED:
            case FIVE_G_STANDALONE_CONNECTED:
            case FIVE_G_STANDALONE_DISCONNECTED: {
                /* Network type triggers */
                NetworkStateType type =
                        Arrays.stream(NetworkStateType.values())
                                .filter(callStateType -> callStateType.getCallState() == triggerName)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));
                // Network-type rules are not cached here; each one gets whatever
                // getNetworkSnapshot returns on this call.
                NetworkSnapshot snapshot = container.getNetworkSnapshot();
                return new StateRule(type, snapshot);
            }
            case CDMA_CELL:
            case WCDMA_CELL:
            case GSM_CELL:
            case NR_CELL:
            case LTE_CELL: {
                /* Cell trigger*/
                CellType cellType =
                        Arrays.stream(CellType.values())
                                .filter(callStateType -> callStateType.getCallState() == triggerName)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));
                if (container.cellInfoSource == null) {
                    // Cell-type rules share one CellInfoSource, created from the cell module's
                    // reader on first use.
                    container.cellInfoSource = new CellInfoSource(container.getCellModule().getCellInfoReader());
                }
                CellInfoSource source = container.cellInfoSource;
                return new CellTypeRule(cellType, source);
            }
            case NETWORK_CONNECTED:
            case NETWORK_DISCONNECTED: {
                /* Network trigger */
                NetworkConnectivity networkConnectivity =
                        Arrays.stream(NetworkConnectivity.values())
                                .filter(callStateType -> callStateType.getCallState() == triggerName)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));
                if (container.networkConnectivitySource == null) {
                    // The connectivity implementation is chosen once, on first creation. It is
                    // callback-based when the client policy reports support for network callbacks,
                    // and broadcast-based with the application context otherwise. Later calls
                    // reuse that choice even if the policy would now answer differently.
                    if (container.getClientPolicy().supportsNetworkCallbacks()) {
                        container.networkConnectivitySource = new NetworkCallbackConnectivitySource(
                                container.getTelephonyStateProvider(),
                                container.getConnectivityRegistry(),
                                container.getNetworkCallbackMonitor());
                    } else {
                        container.networkConnectivitySource = new BroadcastConnectivitySource(
                                container.getTelephonyStateProvider(),
                                container.getConnectivityRegistry(),
                                container.getContext().getApplicationContext());
                    }
                }
                NetworkConnectivitySource listener = container.networkConnectivitySource;
                return new NetworkConnectivityRule(networkConnectivity, listener);
            }
            case CONNECTION_CHANGED: {
                /* Connection trigger */
                ConnectionChangedType connectionChangedType =
                        Arrays.stream(ConnectionChangedType.values())
                                .filter(callStateType -> callStateType.getCallState() == triggerName)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));
                if (container.connectionChangedSource == null) {
                    // The cast requires getConnectionInfoSource to return a ConnectionInfoReader;
                    // any other type throws ClassCastException here, before the field is assigned,
                    // so the next call tries again.
                    container.connectionChangedSource = new ConnectionChangedSource(
                            (ConnectionInfoReader) container.getConnectionInfoSource(),
                            container.getTelephonyStateProvider(),
                            container.getConnectivityRegistry());
                }
                ConnectionChangedSource connectionChangedListener = container.connectionChangedSource;
                return new ConnectionChangedRule(connectionChangedType, connectionChangedListener);
            }
            // WIFI_SCAN always maps to the fixed WIFI_SCAN_AVAILABLE state, read from the
            // container's scan source.
            case WIFI_SCAN:
                /* Wifi Scan trigger */
                return new WifiScanRule(
                        WifiScanState.WIFI_SCAN_AVAILABLE,
                        container.getWifiScanSource()
                );
            default:
                // Reached for any CallState constant not listed above, so adding a constant needs
                // a branch here or rule creation for it throws.
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Creates the monitor on the first call and caches it on the container, so every app lifecycle
     * rule built through this method shares it.
     */
    public final AppStateMonitor getAppStateMonitor() {
        if (container.appStateMonitor == null) {
            container.appStateMonitor = new AppStateMonitor(container.getAppLifecycleObserver());
        }
        return container.appStateMonitor;
    }

    /**
     * Cached on the container like the other monitors; the Wi-Fi on and off rules share this
     * instance.
     */
    public final WifiPowerMonitor getWifiPowerMonitor() {
        if (container.wifiPowerMonitor == null) {
            container.wifiPowerMonitor = new WifiPowerMonitor(
                    container.getTelephonyStateProvider(),
                    container.getConnectivityRegistry());
        }
        return container.wifiPowerMonitor;
    }

    /**
     * The three Wi-Fi connection rules share this instance, which is built from the telephony
     * state provider and connectivity registry.
     */
    public final WifiMonitor getWifiMonitor() {
        if (container.wifiMonitor == null) {
            container.wifiMonitor = new WifiMonitor(
                    container.getTelephonyStateProvider(),
                    container.getConnectivityRegistry());
        }
        return container.wifiMonitor;
    }

    /**
     * Both cellular connection rules share this trigger object.
     */
    public final CellularConnectionTrigger getNetworkMonitor() {
        if (container.networkMonitor == null) {
            container.networkMonitor = new CellularConnectionTrigger(
                    container.getTelephonyStateProvider(),
                    container.getConnectivityRegistry());
        }
        return container.networkMonitor;
    }

    /**
     * Only the connection source is cached; a new LocationTrigger is built on every call, so two
     * calls with the same event yield distinct triggers that share one source.
     */
    public final LocationTrigger createLocationTrigger(LocationSettingEvent event) {
        if (container.locationConnectionSource == null) {
            container.locationConnectionSource =
                    new LocationConnectionSource(container.getConnectionMonitor());
        }
        return new LocationTrigger(event, container.locationConnectionSource);
    }

    /**
     * Returns the resulting rules in input order. Example: ["SCREEN_ON", "SCREEN_OFF"] gives two
     * ScreenRule objects sharing the container's screen monitor. An exception from createTrigger,
     * such as a failed enum lookup, propagates out, and the rules built so far are discarded.
     */
    public final List<AbstractRule> createTriggers(List<String> eventTypes) {
        final List<AbstractRule> triggers = new ArrayList<>();
        for (String name : eventTypes) {
            // A name that fromName maps to null leads createTrigger to return null, so that name
            // is dropped at the check below.
            final CallState triggerName = CallState.Companion.fromName(name);
            final AbstractRule trigger = createTrigger(triggerName);
            if (trigger != null) {
                triggers.add(trigger);
            }
        }
        return triggers;
    }
}
