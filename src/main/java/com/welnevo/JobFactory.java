/*
 * Builds a new DefaultTask on each create call from the three collaborators captured at
 * construction, so every created task receives the same parser, client policy and fallback
 * instances.
 */
package com.welnevo;

public final class JobFactory {
    public final ServiceStateParser serviceStateParser;
    public final ClientPolicy deviceCapabilities;
    public final ServiceStateFallback serviceStateFallback;

    public JobFactory(final ServiceStateParser serviceStateParser,
               ClientPolicy deviceCapabilities,
               final ServiceStateFallback serviceStateFallback) {
        this.serviceStateParser = serviceStateParser;
        this.deviceCapabilities = deviceCapabilities;
        this.serviceStateFallback = serviceStateFallback;
    }

    public final EventMarker create() {
        return new DefaultTask(serviceStateParser, deviceCapabilities, serviceStateFallback);
    }
}
