package com.welnevo;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network detector which returns information regarding current network
 */
public final class NetworkDetector {
    /**
     * May be null; every query then behaves as if no network information is available.
     */
    public final ConnectivityManager connectivityManager;
    public final PermissionChecker permissionChecker;

    public NetworkDetector(PermissionChecker permissionChecker, ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
        this.permissionChecker = permissionChecker;
    }

    /**
     * Returns information regarding current connected network
     *
     * @return NetworkInfo or null if the network state permission is missing or no manager is available
     */
    public final NetworkInfo getNetworkInfo() {
        // Permission is checked before the manager is used, since reading network state needs
        // ACCESS_NETWORK_STATE.
        boolean networkInfoAllowed = permissionChecker.hasNetworkStatePermission();
        if (networkInfoAllowed && connectivityManager != null) {
            return connectivityManager.getActiveNetworkInfo();
        } else {
            // This same message is logged when the manager is null even though permission is
            // granted.
            Logger2.log("NetworkDetector", new Object[]{"getNetworkInfo: Manifest.permission.ACCESS_NETWORK_STATE NOT GRANTED"});
            return null;
        }
    }

    /**
     * Returns type and subtype of the current connection, or -1 for both if unknown.
     *
     * @return type of connection
     */
    public final NetworkType getNetworkType() {
        NetworkInfo networkInfo = getNetworkInfo();
        if (networkInfo == null) {
            // -1 marks both type and subtype as unknown, covering missing permission, no manager
            // or no active network.
            return new NetworkType(-1, -1);
        } else {
            return new NetworkType(networkInfo.getType(), networkInfo.getSubtype());
        }
    }

    /**
     * Specifies if there is a data connection present to the internet. This returns true if a device
     * is currently connected to a network.
     * @return true is there is a data connection present to the internet, false otherwise.
     */
    public final boolean isConnected() {
        // Repeats the check done in getNetworkInfo so a missing permission returns false without
        // logging.
        boolean networkInfoAllowed = permissionChecker.hasNetworkStatePermission();
        if (!networkInfoAllowed) {
            return false;
        }
        NetworkInfo networkInfo = getNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
