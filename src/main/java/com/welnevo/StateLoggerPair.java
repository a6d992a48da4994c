/*
 * Pairs a StateCollectorStore with an ErrorReporter; both are final fields set once in the
 * constructor.
 */
package com.welnevo;

public final class StateLoggerPair {

    public final StateCollectorStore stateCollectorStore;

    public final ErrorReporter errorReporter;

    public StateLoggerPair(StateCollectorStore stateCollectorStore, ErrorReporter errorReporter) {
        this.stateCollectorStore = stateCollectorStore;
        this.errorReporter = errorReporter;
    }
}
