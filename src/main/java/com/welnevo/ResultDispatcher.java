/*
 * Holds a test data source, a date-time service and a settable Callback for per-latency success,
 * per-latency failure and completion; the callback is null until it is assigned.
 */
package com.welnevo;

public final class ResultDispatcher {

    public final TestDataSource datasource;

    public final DateTimeService dateTimeService;

    public Callback callback;

    public ResultDispatcher(TestDataSource datasource, DateTimeService dateTimeService) {
        this.datasource = datasource;
        this.dateTimeService = dateTimeService;
    }

    public interface Callback {
        void onLatencyMeasured(HttpLatency httpLatency);

        void onLatencyFailed(HttpLatency httpLatency);

        void onFinished();
    }
}
