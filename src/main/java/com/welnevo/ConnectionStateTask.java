/*
 * Base for jobs that record a timeline of connection, power and service-state events in a
 * JobEventStore while they run. start clears the store, records the elapsed-realtime origin and
 * logs START and any current connection. It then subscribes to the ConnectivityMonitor and
 * restarts the power sampler and the service-state detector with new handlers bound to this task.
 * Each event is stamped through getElapsedTime with the milliseconds since that origin. finish
 * logs FINISH and removes those subscriptions, so start must come before finish for both the times
 * and the listeners to be meaningful.
 */
package com.welnevo;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;

import org.json.JSONException;

public abstract class ConnectionStateTask extends BaseJob {

    public long startElapsedTime;

    /**
     * The connection listener sets this to true on any change, and neither start nor finish resets
     * it.
     */
    public boolean connectionChanged;

    public final Context context;

    public final JobEventStore jobEventStore;

    public final EventSource eventSource;

    public final InputPowerSampler inputPowerSampler;

    public final ServiceStateDetector serviceStateDetector;

    public final ConnectivityMonitor connectivityMonitor;

    public final ConnectivityMonitor.ConnectionListener connectionListener;

    public ConnectionStateTask(Context context, JobListener jobListener, JobEventStore jobEventStore, EventSource eventSource, InputPowerSampler inputPowerSampler, ServiceStateDetector serviceStateDetector, ConnectivityMonitor connectivityMonitor) {
        super(jobListener);
        // One instance is created per task, so the same object can be added in start and removed
        // in finish.
        this.connectionListener = new ConnectivityMonitor.ConnectionListener() {
            @Override
            public final void onConnectionChanged(ConnectionInfo connectionInfo) {
                ConnectionStateTask.this.connectionChanged = true;
                ConnectionStateTask.this.logConnectionEvent("CONNECTION_CHANGED", connectionInfo);
            }
        };
        this.context = context;
        this.jobEventStore = jobEventStore;
        this.eventSource = eventSource;
        this.inputPowerSampler = inputPowerSampler;
        this.serviceStateDetector = serviceStateDetector;
        this.connectivityMonitor = connectivityMonitor;
    }

    @Override
    public void start(long startTime, String taskName, String dataEndpoint, boolean isExecutedOnCreation) throws IOException, InterruptedException, JSONException {
        super.start(startTime, taskName, dataEndpoint, isExecutedOnCreation);
        // The store is cleared first so that events from an earlier run do not end up in this
        // run's timeline.
        this.jobEventStore.clear();
        this.eventSource.getClass();
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // event offsets never run backwards.
        this.startElapsedTime = SystemClock.elapsedRealtime();
        logEvent("START");
        ConnectionInfo connectionInfo = this.connectivityMonitor.getCurrentConnection();
        if (connectionInfo != null) {
            logConnectionEvent("CONNECTION_DETECTED", connectionInfo);
        }
        this.connectivityMonitor.addListener(this.connectionListener);
        // The sampler is stopped before its listener is replaced and started again, so it reports
        // only to the new handler bound to this run.
        this.inputPowerSampler.stop();
        this.inputPowerSampler.listener = new PowerSampleHandler(this, this.jobEventStore);
        this.inputPowerSampler.start();
        this.serviceStateDetector.stop();
        this.serviceStateDetector.listener = new ServiceStateHandler(this, this.jobEventStore);
        this.serviceStateDetector.start(this.context);
    }

    public final long getElapsedTime() {
        this.eventSource.getClass();
        // For example, a task started at 10,000 ms of elapsed realtime and queried at 12,500 ms
        // reports 2,500 ms.
        return SystemClock.elapsedRealtime() - this.startElapsedTime;
    }

    public final String getEvents() {
        return this.jobEventStore.getEventsAsString();
    }

    @Override
    public void stop(long startTime, String taskName) {
        super.stop(startTime, taskName);
        logEvent("STOP");
    }

    public final void logConnectionEvent(String name, ConnectionInfo connectionInfo) {
        this.jobEventStore.add(new AnalyticsEvent(name, new AnalyticsEvent.EventAttribute[]{new AnalyticsEvent.EventAttribute("ID", connectionInfo.id), new AnalyticsEvent.EventAttribute("START_TIME", connectionInfo.startTime)}, getElapsedTime(), 0));
    }

    public final void logEvent(String name) {
        this.jobEventStore.add(new AnalyticsEvent(name, getElapsedTime()));
    }

    /**
     * Unlike stop, which only logs STOP, finish sets finishTime, taskName and state itself without
     * calling a super method, and it is where all listeners are detached.
     */
    public void finish(long finishTime, String taskName) {
        this.finishTime = finishTime;
        this.taskName = taskName;
        this.state = 4;
        logEvent("FINISH");
        this.connectivityMonitor.removeListener(this.connectionListener);
        this.inputPowerSampler.stop();
        // Setting the listeners to null releases the sampler's and detector's references to this
        // task's handlers.
        this.inputPowerSampler.listener = null;
        this.serviceStateDetector.stop();
        this.serviceStateDetector.listener = null;
    }
}
