package com.welnevo

/**
 * The data that is used to schedule a job.
 */
data class JobScheduleData(
    val id: Long,
    val name: String,
    val schedule: Schedule
)
