/*
 * Answers permission queries by delegating to a device state checker, turning its nullable answers
 * into plain booleans.
 */
package com.welnevo;

public final class PrivacySettingsAdapter implements PermissionChecker {
    public final DeviceStateChecker deviceStateChecker;

    public PrivacySettingsAdapter(DeviceStateChecker deviceStateChecker) {
        this.deviceStateChecker = deviceStateChecker;
    }

    @Override
    public final boolean hasFineLocationPermission() {
        return deviceStateChecker.isFineLocationGranted();
    }

    @Override
    public final boolean hasCoarseLocationPermission() {
        return deviceStateChecker.isCoarseLocationGranted();
    }

    @Override
    public final boolean hasReadPhoneStatePermission() {
        Boolean granted = deviceStateChecker.isReadPhoneStateGranted();
        // An unknown read-phone-state answer counts as denied.
        return granted == null ? false : granted.booleanValue();
    }

    @Override
    public final boolean hasNetworkStatePermission() {
        Boolean granted = deviceStateChecker.isNetworkStateGranted();
        // An unknown network-state answer counts as granted, unlike read phone state, so a null
        // here lets network checks go ahead.
        return granted == null ? true : granted;
    }
}
