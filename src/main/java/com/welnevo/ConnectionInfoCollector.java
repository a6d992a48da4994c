/*
 * Builds a ConnectionSnapshot from the injected sources: device-state and feature flags, last
 * location, battery, Build fields, telephony details, app and process info, the API key and two
 * time values. The network snapshot is chosen once in the constructor, so every collectSnapshot
 * call reuses the same telephony manager and subscription mapper. collectSnapshot also writes to
 * appEnvironment, caching the package name and the Google Play services version there for later
 * calls.
 */
package com.welnevo;

import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.pm.PackageInfoCompat;

import kotlin.text.StringsKt;

/**
 * Gathers device, app, network and power state information into a {@link ConnectionSnapshot}.
 */
public final
class ConnectionInfoCollector {

    public final LocationRepository locationRepository;

    public final BatteryInfo batteryInfo;

    /**
     * Passed to the subscription mapper on every collect to resolve the subscription string.
     */
    public final int subscriptionIndex;

    public final SdkConfigRepo featureFlags;

    public final AppInfo appInfo;

    public final ProcessInfo processInfo;

    /**
     * Fixed at construction. Its telephonyManager may be null, which collectSnapshot handles for
     * the phone type and the operator name.
     */
    public final NetworkSnapshot networkSnapshot;

    public final UptimeProvider uptimeProvider;

    public final TimeRepository timeRepository;

    public final ApiKeyStore apiKeyStore;

    public final SubscriberProvider subscriberProvider;

    public final AppEnvironment appEnvironment;

    public final DeviceStateChecker deviceStateChecker;

    public final EventSource clock;

    public
    ConnectionInfoCollector(
            AppInfo appInfo,
            SubscriptionSelector subscriptionSelector,
            AppEnvironment appEnvironment,
            EventSource clock,
            SubscriberProvider subscriberProvider,
            SdkConfigRepo featureFlags,
            ApiKeyStore apiKeyStore,
            DeviceStateChecker deviceStateChecker,
            LocationRepository locationRepository,
            int subscriptionIndex,
            UptimeProvider uptimeProvider,
            TimeRepository timeRepository,
            ProcessInfo processInfo,
            BatteryInfo batteryInfo) {
        this.appInfo = appInfo;
        this.appEnvironment = appEnvironment;
        this.clock = clock;
        this.subscriberProvider = subscriberProvider;
        this.featureFlags = featureFlags;
        this.apiKeyStore = apiKeyStore;
        this.deviceStateChecker = deviceStateChecker;
        this.locationRepository = locationRepository;
        this.subscriptionIndex = subscriptionIndex;
        this.uptimeProvider = uptimeProvider;
        this.timeRepository = timeRepository;
        this.processInfo = processInfo;
        this.batteryInfo = batteryInfo;
        // The selector is called only here. Later snapshots reuse this result instead of selecting
        // again.
        networkSnapshot = subscriptionSelector.selectSnapshot();
    }

    /**
     * Everything is read fresh on each call except the package name and GMS version, which are
     * cached on appEnvironment.
     */
    public final
    ConnectionSnapshot collectSnapshot() {
        // Power save is read as a primitive boolean. The other four device-state flags are kept as
        // boxed Booleans and handed to the snapshot unchanged.
        final boolean isPowerSaveMode = deviceStateChecker.isPowerSaveMode();
        final Boolean isDeviceIdle = deviceStateChecker.isDeviceIdle();
        final Boolean isAppInForeground = deviceStateChecker.isAppInForeground();
        final Boolean isIgnoringBatteryOptimizations = deviceStateChecker.isIgnoringBatteryOptimizations();
        final Boolean isAppInactive = deviceStateChecker.isAppInactive();
        final boolean coreEnabled = featureFlags.isFeatureEnabled("core");
        final boolean speedsEnabled = featureFlags.isFeatureEnabled("speeds");
        final boolean speedsWifiEnabled = featureFlags.isFeatureEnabled("speeds_wifi");
        final String subscription = networkSnapshot.subscriptionMapper.resolveSubscription(subscriptionIndex);
        // getLastLocation() is called again for each check and coordinate. Without a fix, both
        // latitude and longitude are null.
        final Double latitude = locationRepository.getLastLocation().hasFix()
                ? Double.valueOf(locationRepository.getLastLocation().latitude) : null;
        final Double longitude = locationRepository.getLastLocation().hasFix()
                ? Double.valueOf(locationRepository.getLastLocation().longitude) : null;
        // Readings of zero or less become null. A scale of 0 or a level of -1 gives null, while a
        // level of 57 on a scale of 100 is kept as 57 and 100.
        final Integer batteryScale = batteryInfo.getBatteryScale() > 0 ? Integer.valueOf(batteryInfo.getBatteryScale()) : null;
        final Integer batteryLevel = batteryInfo.getBatteryLevel() > 0 ? Integer.valueOf(batteryInfo.getBatteryLevel()) : null;
        final String model = Build.MODEL;
        appInfo.getBuildManufacturer();
        final String manufacturer = Build.MANUFACTURER;
        final String manufacturerCode = networkSnapshot.getManufacturerCode();
        final String versionCode = String.valueOf(appEnvironment.getVersionCode());

        TelephonyManager telephonyManager = networkSnapshot.telephonyManager;
        final String phoneType;
        // Without a telephony manager the phone type is "Unknown". Otherwise the PHONE_TYPE codes
        // 0 to 3 map to None, GSM, CDMA and SIP. Any other code is sent as its decimal string, so
        // 4 becomes "4".
        if (telephonyManager == null) {
            phoneType = "Unknown";
        } else {
            switch (telephonyManager.getPhoneType()) {
                case 0:
                    phoneType = "None";
                    break;
                case 1:
                    phoneType = "GSM";
                    break;
                case 2:
                    phoneType = "CDMA";
                    break;
                case 3:
                    phoneType = "SIP";
                    break;
                default:
                    phoneType = String.valueOf(networkSnapshot.telephonyManager.getPhoneType());
                    break;
            }
        }

        final String networkOperator = networkSnapshot.getNetworkOperator();
        final String simOperator = networkSnapshot.getSimOperator();
        // Wall-clock milliseconds as a decimal string. This is separate from the time value
        // derived through timeRepository below.
        final String currentTime = String.valueOf(System.currentTimeMillis());
        ApiKey apiKey = apiKeyStore.getApiKey();
        String apiKeyValue;
        // A missing ApiKey object and a null key value both give an empty string, so this snapshot
        // field is never null.
        if (apiKey == null || (apiKeyValue = apiKey.key) == null) {
            apiKeyValue = "";
        }
        final String deviceId = subscriberProvider.getDeviceId();
        final String typeAllocationCode = networkSnapshot.getTypeAllocationCode();
        final String configVersion = String.valueOf(featureFlags.getConfig().configVersion);

        // The package name is resolved lazily and cached.
        if (StringsKt.isBlank(appEnvironment.packageName)) {
            appEnvironment.packageName = appEnvironment.context.getPackageName();
        }
        final String packageName = appEnvironment.packageName;
        final String apiLevel = String.valueOf(appEnvironment.getApiLevel());

        // The Google Play services version is looked up once and cached; -1 means not known.
        if (appEnvironment.gmsVersionCode == -1L) {
            // If the package is not installed, the value stays -1 and the lookup runs again on
            // every later call. Only a found version is cached.
            long gmsVersionCode = -1L;
            try {
                gmsVersionCode = PackageInfoCompat.getLongVersionCode(appEnvironment.context.getPackageManager()
                        .getPackageInfo("com.google.android.gms", 0));
            } catch (PackageManager.NameNotFoundException e) {
                // Google Play services is not installed.
            }
            appEnvironment.gmsVersionCode = gmsVersionCode;
        }
        // The cast keeps only the low 32 bits of the long version code; -1 stays -1.
        final int gmsVersion = (int) appEnvironment.gmsVersionCode;

        TelephonyManager operatorTelephonyManager = networkSnapshot.telephonyManager;
        // Read directly from the telephony manager and null when there is none. phoneType, by
        // contrast, falls back to "Unknown".
        final String networkOperatorName =
                operatorTelephonyManager == null ? null : operatorTelephonyManager.getNetworkOperatorName();
        final String simOperatorName = networkSnapshot.getSimOperatorName();
        final Integer phoneCount = networkSnapshot.getPhoneCount();
        final String appVersion = appInfo.getAppVersion();
        final String appBuild = appInfo.getAppBuild();
        final String platform = appInfo.getPlatform();
        final String installSource = appInfo.getInstallSource();
        final String tags = Build.TAGS;
        final Long uptime = uptimeProvider.getUptime();
        // Builds a query bound to the repository itself, runs it, then passes the result through
        // the repository's converter.
        final Long time = timeRepository.converter.convert(timeRepository.query(new TimeQuery(timeRepository)));
        final String processName = processInfo.getProcessName();
        final String processId = processInfo.getProcessId();
        // Standard system property for the default HTTP user agent. System.getProperty returns
        // null when it is unset.
        final String httpAgent = System.getProperty("http.agent");
        appInfo.getBuildHardware();
        final String hardware = Build.HARDWARE;

        // The arguments are positional and many share a type (String, Boolean), so their order
        // must match the ConnectionSnapshot constructor exactly. Swapping two strings would still
        // compile but put values in the wrong fields.
        return new ConnectionSnapshot(
                        manufacturerCode,
                        versionCode,
                        phoneType,
                        networkOperator,
                        simOperator,
                        currentTime,
                        apiKeyValue,
                        deviceId,
                        typeAllocationCode,
                        configVersion,
                        packageName,
                        apiLevel,
                        isPowerSaveMode,
                        isDeviceIdle,
                        isAppInForeground,
                        isIgnoringBatteryOptimizations,
                        isAppInactive,
                        coreEnabled,
                        speedsEnabled,
                        speedsWifiEnabled,
                        subscription,
                        gmsVersion,
                        latitude,
                        longitude,
                        networkOperatorName,
                        simOperatorName,
                        phoneCount,
                        appVersion,
                        appBuild,
                        platform,
                        installSource,
                        tags,
                        uptime,
                        time,
                        processName,
                        processId,
                        httpAgent,
                        batteryScale,
                        batteryLevel);
    }
}
