/*
 * Job that trims the settings store tables to a threshold taken from its task's database config.
 * It then records a TrimEvent stamped with the job id, task name and current time.
 */
package com.welnevo;

import java.io.IOException;

import org.json.JSONException;

public final class TrimDatabaseJob extends BaseJob {
    public final String jobName;
    public final SettingsStore settings;
    public final EventSource eventSource;

    public TrimDatabaseJob(SettingsStore settings, EventSource eventSource, JobListener jobListener) {
        super(jobListener);
        this.settings = settings;
        this.eventSource = eventSource;
        this.jobName = JobType.TRIM_DATABASE_TABLES.name();
    }

    @Override // com.welnevo.BaseJob
    public final String getJobName() {
        return this.jobName;
    }

    @Override // com.welnevo.BaseJob
    public final void start(long jobId, String taskName, String dataEndpoint, boolean manualExecution) throws IOException, InterruptedException, JSONException {
        // The base start runs first, and only afterwards is getTask() read for the threshold.
        super.start(jobId, taskName, dataEndpoint, manualExecution);
        this.settings.trimTables(getTask().config.database.trimThreshold);
        this.id = jobId;
        this.taskName = taskName;
        this.state = 4;
        // Throws NullPointerException here if eventSource is null.
        this.eventSource.getClass();
        TrimEvent trimEvent = new TrimEvent(jobId, taskName, System.currentTimeMillis());
        EventRecorder recorder = this.eventRecorder;
        // With no event recorder set, the trim still happens but no result is recorded.
        if (recorder != null) {
            recorder.recordResult(this.jobName, trimEvent);
        }
    }
}
