/*
 * Stops all SDK monitoring as a scheduled task, reaching each subsystem through the shared
 * SdkComponents. It stops the job manager, resets scheduler state, and cancels the job and alarm
 * for every stored task. It then stops the event, trigger and schedule monitors and unregisters
 * each listed receiver. Last, it stops data usage monitoring and empties each phone state repo's
 * listener lists.
 */
package com.welnevo

internal class MonitoringStopTask(
    private val sdkComponents: SdkComponents
) : ScheduledTask {

    override fun run() {
        with(sdkComponents) {
            jobManager().stop()
            with(taskScheduler()) {
                Logger2.debug("TaskScheduler", "Stop all monitoring")
                resetState(true)
                taskRepository.getAllTasks().forEach {
                    jobScheduler.cancelJob(it)
                    jobScheduler.cancelAlarm(it)
                }
                eventMonitor.stop()
                triggerMonitor.stop()
                scheduleMonitor.cancel()
            }

            // Unregister all receivers
            with(receiverRegistry()) {
                Logger2.debug("ReceiverRegistry", "Unregistering common receivers")
                synchronized(lock) {
                    registeredReceivers.forEach {
                        unregister(it.receiver)
                    }
                }
            }

            dataUsageMonitor().stop()

            // Release phone state listeners
            phoneStateRepos().forEach {
                synchronized(it.lock) {
                    it.serviceStateListeners.clear()
                    it.displayInfoListeners.clear()
                    it.cellInfoListeners.clear()
                    // compareAndSet releases a listener only for repos marked registered and
                    // clears the flag, so a repeated stop skips the release.
                    if (it.listenersRegistered.compareAndSet(true, false)) {
                        Logger2.debug(
                            "TelephonyPhoneStateRepo",
                            "Releasing phone state listeners for TelephonyManager ${it.telephonyManager}"
                        )
                        it.phoneStateListener?.release()
                    }
                }
            }
        }
    }
}
