/*
 * Mutable Wi-Fi scan statistics bound to a WifiManager. lastScanTime starts at -1, while
 * firstScanTime and the RSSI average and variance start at zero.
 */
package com.welnevo;

import android.net.wifi.WifiManager;

public
final class WifiScanState {

    public final WifiManager wifiManager;

    public double averageRssi;

    public double rssiVariance;

    public long lastScanTime;

    public long firstScanTime;

    public
    WifiScanState(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        this.lastScanTime = -1L;
    }
}
