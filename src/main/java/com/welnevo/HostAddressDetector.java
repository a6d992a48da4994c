/*
 * Resolves the host part of a server URL to its IP address and canonical host name, returning null
 * after logging when URL parsing or the lookup throws.
 */
package com.welnevo;

import java.net.InetAddress;
import java.net.URL;

public final class HostAddressDetector implements HostDetector {
    @Override
    public final HostDetector.HostResult detect(String serverUrl) {
        try {
            final InetAddress inetAddress = InetAddress.getByName(new URL(serverUrl).getHost());
            final String hostAddress = inetAddress.getHostAddress();
            final String hostName = inetAddress.getCanonicalHostName();
            return new HostDetector.HostResult(hostAddress, hostName);
        } catch (Exception e) {
            Logger2.logExceptionWithMessage("IpHostDetectorImpl", e, "Unable to detect IP and host");
            return null;
        }
    }
}
