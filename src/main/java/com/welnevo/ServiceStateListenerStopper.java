/*
 * Runnable that unregisters a ServiceStateDetector's phone state listener from a TelephonyManager,
 * then reports the removal to the detector.
 */
package com.welnevo;

import android.telephony.TelephonyManager;

public final class ServiceStateListenerStopper implements Runnable {
    public final ServiceStateDetector detector;
    public final TelephonyManager telephonyManager;

    public ServiceStateListenerStopper(ServiceStateDetector detector, TelephonyManager telephonyManager) {
        this.detector = detector;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public final void run() {
        if (telephonyManager != null) {
            // Passing 0 as the event mask stops every callback to this listener.
            telephonyManager.listen(detector.phoneStateListener, 0);
        } else {
            Logger.warn("ServiceStateDetector", "TelephonyManager instance is NULL");
        }
        // Runs even when the manager is null, so the detector is told of the removal in both
        // cases.
        ServiceStateDetector.onListenerRemoved(detector);
    }
}
