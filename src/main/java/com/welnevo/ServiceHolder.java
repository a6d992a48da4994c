/*
 * Holds one ErrorReporter reference, set at construction and never changed.
 */
package com.welnevo;

public final class ServiceHolder {
    public final ErrorReporter repository;

    public ServiceHolder(ErrorReporter repository) {
        this.repository = repository;
    }
}
