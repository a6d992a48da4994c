/*
 * Supplies elapsed time by delegating each read to the injected TimeSource, while TimeConfig goes
 * to the base class.
 */
package com.welnevo;

public final class ElapsedTimeSource extends ElapsedTimeBase {

    public final TimeSource timeSource;

    public ElapsedTimeSource(TimeSource timeSource, TimeConfig timeConfig) {
        super(timeConfig);
        this.timeSource = timeSource;
    }

    @Override
    public final long getElapsedTime() {
        return timeSource.elapsedTime();
    }
}
