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

    public final LocationRepository signalProvider;

    public final BatteryInfo batteryInfo;

    public final int subscriptionIndex;

    public final SdkConfigRepo featureFlags;

    public final AppInfo appInfo;

    public final ProcessInfo processInfo;

    public final TelephonyInfoReader telephonyInfo;

    public final UptimeProvider uptimeProvider;

    public final TimeRepository timeRepository;

    public final ApiKeyStore connectionRepository;

    public final SubscriberProvider subscriberProvider;

    public final AppEnvironment packageHelper;

    public final DeviceStateChecker permissionChecker;

    public final EventSource clock;

    public
    ConnectionInfoCollector(
            AppInfo appInfo,
            SubscriptionSelector subscriptionSelector,
            AppEnvironment packageHelper,
            EventSource clock,
            SubscriberProvider subscriberProvider,
            SdkConfigRepo featureFlags,
            ApiKeyStore connectionRepository,
            DeviceStateChecker permissionChecker,
            LocationRepository signalProvider,
            int subscriptionIndex,
            UptimeProvider uptimeProvider,
            TimeRepository timeRepository,
            ProcessInfo processInfo,
            BatteryInfo batteryInfo) {
        this.appInfo = appInfo;
        this.packageHelper = packageHelper;
        this.clock = clock;
        this.subscriberProvider = subscriberProvider;
        this.featureFlags = featureFlags;
        this.connectionRepository = connectionRepository;
        this.permissionChecker = permissionChecker;
        this.signalProvider = signalProvider;
        this.subscriptionIndex = subscriptionIndex;
        this.uptimeProvider = uptimeProvider;
        this.timeRepository = timeRepository;
        this.processInfo = processInfo;
        this.batteryInfo = batteryInfo;
        // The telephony source is chosen once here and reused by every collectSnapshot call.
        telephonyInfo = subscriptionSelector.selectSnapshot();
    }

    /**
     * Everything is read fresh on each call except the package name and GMS version, which are
     * cached on packageHelper.
     */
    public final
    ConnectionSnapshot collectSnapshot() {
        final boolean isPowerSaveMode = permissionChecker.isPowerSaveMode();
        final Boolean isDeviceIdle = permissionChecker.isDeviceIdle();
        final Boolean isAppInForeground = permissionChecker.isAppInForeground();
        final Boolean isIgnoringBatteryOptimizations = permissionChecker.isIgnoringBatteryOptimizations();
        final Boolean isAppInactive = permissionChecker.isAppInactive();
        final boolean coreEnabled = featureFlags.isFeatureEnabled("core");
        final boolean speedsEnabled = featureFlags.isFeatureEnabled("speeds");
        final boolean speedsWifiEnabled = featureFlags.isFeatureEnabled("speeds_wifi");
        final String subscription = telephonyInfo.subscriptionMapper.resolveSubscription(subscriptionIndex);
        // Latitude and longitude are null when the last location has no fix.
        final Double latitude = signalProvider.getLastLocation().hasFix()
                ? Double.valueOf(signalProvider.getLastLocation().latitude) : null;
        final Double longitude = signalProvider.getLastLocation().hasFix()
                ? Double.valueOf(signalProvider.getLastLocation().longitude) : null;
        // A scale or level of 0 or below is reported as null, so error values such as -1 never
        // reach the snapshot.
        final Integer batteryScale = batteryInfo.getBatteryScale() > 0 ? Integer.valueOf(batteryInfo.getBatteryScale()) : null;
        final Integer batteryLevel = batteryInfo.getBatteryLevel() > 0 ? Integer.valueOf(batteryInfo.getBatteryLevel()) : null;
        final String model = Build.MODEL;
        appInfo.getBuildManufacturer();
        final String manufacturer = Build.MANUFACTURER;
        final String manufacturerCode = telephonyInfo.getManufacturerCode();
        final String versionCode = String.valueOf(packageHelper.getVersionCode());

        TelephonyManager telephonyManager = telephonyInfo.telephonyManager;
        final String phoneType;
        // "Unknown" means there is no TelephonyManager. This is distinct from "None", which the
        // manager itself reports.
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
                // Unrecognized phone types are reported as their numeric value.
                default:
                    phoneType = String.valueOf(telephonyInfo.telephonyManager.getPhoneType());
                    break;
            }
        }

        final String networkOperator = telephonyInfo.getNetworkOperator();
        final String simOperator = telephonyInfo.getSimOperator();
        final String currentTime = String.valueOf(System.currentTimeMillis());
        ApiKey apiKey = connectionRepository.getApiKey();
        String apiKeyValue;
        // A missing key object or key value becomes the empty string, never null.
        if (apiKey == null || (apiKeyValue = apiKey.key) == null) {
            apiKeyValue = "";
        }
        final String deviceId = subscriberProvider.getDeviceId();
        final String typeAllocationCode = telephonyInfo.getTypeAllocationCode();
        final String configVersion = String.valueOf(featureFlags.getConfig().configVersion);

        // The package name is resolved lazily and cached.
        if (StringsKt.isBlank(packageHelper.packageName)) {
            // isBlank also treats a whitespace-only cached name as unset.
            packageHelper.packageName = packageHelper.context.getPackageName();
        }
        final String packageName = packageHelper.packageName;
        final String apiLevel = String.valueOf(packageHelper.getApiLevel());

        // The Google Play services version is looked up once and cached; -1 means not known.
        if (packageHelper.gmsVersionCode == -1L) {
            // When Play services is absent the value stays -1, so the lookup is retried on every
            // call.
            long gmsVersionCode = -1L;
            try {
                gmsVersionCode = PackageInfoCompat.getLongVersionCode(packageHelper.context.getPackageManager()
                        .getPackageInfo("com.google.android.gms", 0));
            } catch (PackageManager.NameNotFoundException e) {
                // Google Play services is not installed.
            }
            packageHelper.gmsVersionCode = gmsVersionCode;
        }
        // The cast keeps the low 32 bits, and an unknown version stays -1.
        final int gmsVersion = (int) packageHelper.gmsVersionCode;

        TelephonyManager operatorTelephonyManager = telephonyInfo.telephonyManager;
        // Null without a TelephonyManager, unlike phoneType, which falls back to "Unknown".
        final String networkOperatorName =
                operatorTelephonyManager == null ? null : operatorTelephonyManager.getNetworkOperatorName();
        final String simOperatorName = telephonyInfo.getSimOperatorName();
        final Integer phoneCount = telephonyInfo.getPhoneCount();
        final String appVersion = appInfo.getAppVersion();
        final String appBuild = appInfo.getAppBuild();
        final String platform = appInfo.getPlatform();
        final String installSource = appInfo.getInstallSource();
        final String tags = Build.TAGS;
        final Long uptime = uptimeProvider.getUptime();
        final Long time = timeRepository.converter.convert(timeRepository.query(new TimeQuery(timeRepository)));
        final String processName = processInfo.getProcessName();
        final String processId = processInfo.getProcessId();
        // Null when the http.agent system property is not set.
        final String httpAgent = System.getProperty("http.agent");
        appInfo.getBuildHardware();
        final String hardware = Build.HARDWARE;

        // Values must follow the ConnectionSnapshot constructor order exactly; many neighbouring
        // parameters share a type.
        ConnectionSnapshot result =
                new ConnectionSnapshot(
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
        return result;
    }
}
