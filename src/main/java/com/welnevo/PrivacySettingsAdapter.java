package com.welnevo;

/**
 * Adapts stored grant flags to the PermissionChecker interface.
 */
public final class PrivacySettingsAdapter implements PermissionChecker {
    public final DeviceStateChecker settingsStore;

    public PrivacySettingsAdapter(DeviceStateChecker settingsStore) {
        this.settingsStore = settingsStore;
    }

    @Override
    public final boolean hasFineLocationPermission() {
        return settingsStore.isFineLocationGranted();
    }

    @Override
    public final boolean hasCoarseLocationPermission() {
        return settingsStore.isCoarseLocationGranted();
    }

    @Override
    public final boolean hasReadPhoneStatePermission() {
        Boolean granted = settingsStore.isReadPhoneStateGranted();
        // An unknown read-phone-state grant is treated as denied.
        return granted == null ? false : granted.booleanValue();
    }

    @Override
    public final boolean hasNetworkStatePermission() {
        Boolean granted = settingsStore.isNetworkStateGranted();
        // An unknown network-state grant is treated as granted, the opposite default from
        // read-phone-state.
        return granted == null ? true : granted;
    }
}
