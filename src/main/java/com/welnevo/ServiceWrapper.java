/*
 * Holds one BackgroundWorkerService in a final field set by the constructor.
 */
package com.welnevo;

public final class ServiceWrapper {

    public final BackgroundWorkerService backgroundWorkerService;

    public ServiceWrapper(BackgroundWorkerService backgroundWorkerService) {
        this.backgroundWorkerService = backgroundWorkerService;
    }
}
