/*
 * Job result that carries the trigger type of a scheduler run. addTriggerType writes it to JSON
 * under JOB_RESULT_TRIGGER_TYPE, and withId rebuilds a result with only the id changed.
 */
package com.welnevo

import org.json.JSONObject

data class SchedulerInfoResult(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val triggerType: String,
) : JobResult() {

    override fun toString(): String {
        return "SchedulerInfoResult(id=$id, taskId=$taskId, " +
                "taskName=$taskName, jobType=$jobType, dataEndpoint=$dataEndpoint, " +
                "timeOfResult=$timeOfResult, triggerType=$triggerType)"
    }

    override fun addTriggerType(jsonObject: JSONObject) {
        jsonObject.put("JOB_RESULT_TRIGGER_TYPE", triggerType)
    }

    companion object {
        /**
         * Gives the same result as the data class copy(id = id); every other field is carried over
         * unchanged.
         */
        fun withId(result: SchedulerInfoResult, id: Long) = SchedulerInfoResult(
            id = id,
            taskId = result.taskId,
            taskName = result.taskName,
            jobType = result.jobType,
            dataEndpoint = result.dataEndpoint,
            timeOfResult = result.timeOfResult,
            triggerType = result.triggerType
        )
    }
}
