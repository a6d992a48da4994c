/*
 * Runs tasks on an injected ExecutorService, and each worker thread waits until the task's
 * scheduled start time before calling start(). execute() wraps a task in a TaskRunnable and
 * records its Future under the task id. cancel() stops a task that has started, interrupts its
 * Future and drops the record. Every access to the futures map is synchronized on the map itself,
 * so these calls may come from different threads.
 */
package com.welnevo

import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

private const val TAG = "ExecServiceExecPipeline"

class ExecServiceExecPipeline(
    val executor: ExecutorService,
    val clock: EventSource,
    val useLooper: Boolean
) : ExecPipeline {

    /**
     * Keyed by task id, so executing the same id twice keeps only the newer Future here.
     */
    val futures = HashMap<String, Future<*>>()

    override fun removeFuture(task: Task) {
        synchronized(futures) {
            futures.remove(task.id)
        }
    }

    override fun execute(task: Task, ignoreDelay: Boolean) {
        Logger.log(TAG, "execute() called with: task = ${task.id}, ignoreDelay = $ignoreDelay")
        synchronized(futures) {
            futures[task.id] =
                executor.submit(TaskRunnable(task, ignoreDelay, clock, useLooper))
        }
    }

    class TaskRunnable(
        val task: Task,
        val ignoreDelay: Boolean,
        val clock: EventSource,
        val prepareLooper: Boolean
    ) : Runnable {

        override fun run() {
            if (prepareLooper && Looper.myLooper() == null) {
                Looper.prepare()
            }

            Logger.log(TAG, "${task.logPrefix()} Run with schedule: ${task.schedule}")
            // Example: startTimeMs 10000 with the clock at 9400 sleeps 600 ms, while a start time
            // already past gives a negative delay and no wait.
            val delayMs = if (ignoreDelay) 0L else task.schedule.startTimeMs - clock.currentTimeMillis()
            Logger.log(TAG, "${task.logPrefix()} Wait for delay: $delayMs")
            if (delayMs > 0) {
                // cancel(true) on the Future interrupts this sleep, which throws
                // InterruptedException, so start() is not reached.
                Thread.sleep(delayMs)
            }

            task.start()

            if (prepareLooper && Looper.myLooper() != null) {
                Looper.myLooper()?.quit()
            }
        }
    }

    override fun cancel(task: Task) {
        Logger.log(TAG, "${task.logPrefix()} Cancel task with task state - ${task.state}")
        if (task.state === TaskState.STARTED) {
            Logger.log(TAG, "${task.logPrefix()} Stopping job")
            task.stop(true)
        } else {
            Logger.log(TAG, "${task.logPrefix()} Not started. Ignore")
        }

        synchronized(futures) {
            futures[task.id]?.cancel(true)
            futures.remove(task.id)
        }
    }
}
