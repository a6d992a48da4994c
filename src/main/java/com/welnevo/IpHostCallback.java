/*
 * Receives the IP and host detection result for an UploadTest. On success it stores the ip and
 * host in the test's result and records IP_HOST_DETECTED; on failure it records IP_HOST_ERROR.
 */
package com.welnevo;

public final class IpHostCallback implements IpHostDetector.Callback {

    public final UploadTest uploadTest;

    public IpHostCallback(UploadTest uploadTest) {
        this.uploadTest = uploadTest;
    }

    @Override
    public final void onIpHostDetected(String ip, String host, String details) {
        this.uploadTest.result.ip = ip;
        this.uploadTest.result.host = host;
        this.uploadTest.addEvent("IP_HOST_DETECTED", (AnalyticsEvent.EventAttribute[]) null);
    }

    @Override
    public final void onError() {
        Logger2.log("UploadTest", new Object[]{"ip and host onError() called"});
        this.uploadTest.addEvent("IP_HOST_ERROR", (AnalyticsEvent.EventAttribute[]) null);
    }
}
