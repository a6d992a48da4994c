/*
 * Reports the app's power, standby and foreground state by querying the injected Android system
 * services. Each method returns a boxed value and yields null, meaning unknown, when the service
 * it needs is null or the client policy's API-level check fails, so callers must treat null as a
 * third state distinct from false.
 */
package com.welnevo;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.os.PowerManager;

import java.util.List;

/**
 * Reads the power, standby and foreground state of the app.
 */
public final class DeviceStateReader implements DeviceStateSource {

    /**
     * The service references may be null; each method null-checks the one it uses before calling
     * it.
     */
    public final PowerManager powerManager;
    public final ActivityManager activityManager;
    public final UsageStatsManager usageStatsManager;
    /**
     * Matched by exact equality against running process names, and passed to the per-package power
     * and usage queries.
     */
    public final String packageName;
    public final ClientPolicy deviceCapabilities;

    public DeviceStateReader(PowerManager powerManager,
                             ActivityManager activityManager,
                             UsageStatsManager usageStatsManager,
                             String packageName,
                             ClientPolicy deviceCapabilities) {
        this.powerManager = powerManager;
        this.activityManager = activityManager;
        this.usageStatsManager = usageStatsManager;
        this.packageName = packageName;
        this.deviceCapabilities = deviceCapabilities;
    }

    @Override
    public Integer getStandbyBucket(){
        if (usageStatsManager != null && deviceCapabilities.isApi28OrAbove()) {
            return usageStatsManager.getAppStandbyBucket();
        }
        return null;
    }

    @Override
    public Boolean isDeviceIdle() {
        if (powerManager != null && deviceCapabilities.isApi23OrAbove()) {
            return powerManager.isDeviceIdleMode();
        }
        return null;
    }


    @Override
    public Boolean isAppInForeground() {
        if (activityManager == null) {
            return null;
        }

        // A null process list is reported as unknown rather than as background.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return null;
        }

        boolean isInForeground = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only an exact process-name match counts, so a process whose name merely starts with
            // the package name is ignored; the loop stops at the first foreground match, and an
            // empty list yields false.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                isInForeground = true;
                break;
            }
        }
        return isInForeground;
    }

    @Override
    public Boolean isIgnoringBatteryOptimizations() {
        // Unlike the other guards, the policy is checked first, so deviceCapabilities is consulted
        // even when powerManager is null.
        if (deviceCapabilities.isApi23OrAbove() && powerManager != null) {
            return powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return null;
    }

    @Override
    public Boolean isPowerSaveMode() {
        if (powerManager != null && deviceCapabilities.isApi21OrAbove()) {
            return powerManager.isPowerSaveMode();
        }
        return null;
    }

    @Override
    public Boolean isAppInactive() {
        if (usageStatsManager != null && deviceCapabilities.isApi23OrAbove()) {
            return usageStatsManager.isAppInactive(packageName);
        }
        return null;
    }
}
