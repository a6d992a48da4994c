/*
 * Schedules a persisted JobScheduler job under one fixed id that runs SdkSampleJobService, and
 * reports whether that id is pending. When the job starts, the service writes the job-scheduler
 * start source into both work-mode settings and starts the SDK controller. It also posts a
 * 10-second timer on the main looper that sets the End state and finishes the job. jobParams and
 * endJobTask link the start, timer and stop paths.
 */
package com.zalrobex.sdk.core.domain.controller.sampling

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Context.JOB_SCHEDULER_SERVICE
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi

import com.zalrobex.sdk.core.repository.sqlite.SdkDatabaseAvailability
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.JobSchedulerSettings
import com.zalrobex.weplansdk.JobSchedulerWorkModeKey
import com.zalrobex.weplansdk.SdkController
import com.zalrobex.weplansdk.SdkControllerFactory
import com.zalrobex.weplansdk.SdkManager
import com.zalrobex.weplansdk.SdkSettings
import com.zalrobex.weplansdk.SdkState
import com.zalrobex.weplansdk.SdkWorkModeKey
import com.zalrobex.weplansdk.StartSource

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
object SdkSamplingController {

    @Suppress("NestedBlockDepth")
    fun isJobScheduled(context: Context): Boolean {
        val jobScheduler = context.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        // Because forEach is inline, the return inside exits isJobScheduled at the first pending
        // job with the id scheduleJob uses; an empty pending list gives false.
        jobScheduler.allPendingJobs.forEach { jobInfo ->
            if (jobInfo.id == 27071987) {
                return true
            }
        }

        return false
    }

    fun scheduleJob(context: Context) {
        Logger.info("Start Scheduler")
        val jobScheduler = context.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        // Cancelling the id first removes any existing instance of this job before its replacement
        // is built.
        jobScheduler.cancel(27071987)

        val componentName = ComponentName(context, SdkSampleJobService::class.java)
        // Persisted keeps the job across reboots; a failed run is retried after 10 s, with the
        // delay growing linearly.
        val jobInfoBuilder = JobInfo.Builder(27071987, componentName)
            .setPersisted(true)
            .setRequiresCharging(false)
            .setBackoffCriteria(10000L, JobInfo.BACKOFF_POLICY_LINEAR)

        // Without database availability the job has no period, so it runs once, at once, rather
        // than every 15 minutes (900000 ms); build rejects a job with neither.
        if (SdkDatabaseAvailability.canGenerateData(context)) {
            jobInfoBuilder.setPeriodic(900000L)
        } else {
            jobInfoBuilder.setOverrideDeadline(0L)
        }

        jobScheduler.schedule(jobInfoBuilder.build())
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    class SdkSampleJobService : JobService() {

        private val sdkController by lazy { SdkControllerFactory.get(baseContext) }
        private val handler by lazy { Handler(Looper.getMainLooper()) }
        /**
         * Set in startLimitedJob and read by endJobTask, which does nothing while it is still
         * null.
         */
        private var jobParams: JobParameters? = null

        // Ends the limited job once the delay posted in startLimitedJob has passed
        private val endJobTask by lazy {
            Runnable {
                Logger.info("End Limited Job")
                SdkController.StateTracker.setState(SdkState.End)
                try {
                    jobParams?.let {
                        jobFinished(it, false)
                    }
                } catch (e: Exception) {
                    Logger.error(e, "Error finishing job")
                }
            }
        }

        private fun startLimitedJob(params: JobParameters) {
            Logger.info("Start Limited Job")
            jobParams = params

            // Posted before the controller starts, so the job is ended 10 s later even if the
            // start callback never arrives.
            handler.postDelayed(endJobTask, 10000L)

            // On success only the tracked state changes and the posted timer ends the job; on
            // failure the job is finished at once and not rescheduled.
            sdkController.start { result ->
                if (result) {
                    Logger.info("SdkController started from limited job")
                    SdkController.StateTracker.setState(SdkState.Start)
                } else {
                    jobFinished(params, false)
                }
            }
        }

        override fun onNetworkChanged(params: JobParameters) {
            Logger.info("Network Change detected in JOB")
        }

        override fun onStartJob(params: JobParameters): Boolean {
            Logger.info("Job Started")

            StartSource.set(StartSource.JobScheduler)
            val sdkManager = SdkManager[this]

            sdkManager.workMode.let {
                it.configureJobScheduler(WorkModeJobSchedulerSetter)
                it.configureSdk(WorkModeSdkSetter)
            }

            startLimitedJob(params)

            // Returning true tells the system the work goes on after this method returns, so the
            // job stays active until jobFinished is called.
            return true
        }

        override fun onStopJob(params: JobParameters): Boolean {
            Logger.info("OnStopJob called")

            try {
                // The system is stopping the job, so the pending end task is dropped; returning
                // true asks the system to reschedule it.
                handler.removeCallbacks(endJobTask)
            } catch (e: Exception) {
                Logger.error(e, "Error trying to remove future job end")
            }

            return true
        }

        /**
         * Function objects handed to the work-mode configure calls in onStartJob; each writes the
         * job scheduler start-source value under its own work-mode key.
         */
        private object WorkModeJobSchedulerSetter: (JobSchedulerSettings) -> Unit {
            override fun invoke(settings: JobSchedulerSettings) {
                settings.set(JobSchedulerWorkModeKey.SdkWorkMode, StartSource.JobScheduler.value)
            }
        }

        private object WorkModeSdkSetter: (SdkSettings) -> Unit {
            override fun invoke(settings: SdkSettings) {
                settings.set(SdkWorkModeKey.SdkWorkMode, StartSource.JobScheduler.value)
            }
        }
    }
}
