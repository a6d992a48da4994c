/*
 * Holds one task's settings: what it runs, where its data is sent, what starts or interrupts it,
 * and its delay, priority and data-usage limits.
 */
package com.welnevo

/**
 * Only the first six fields are required. The others have defaults, such as priority 0 and
 * exclusion from SDK data usage limits.
 */
data class TaskItemConfig(
    val name: String,
    val dataEndpoint: String,
    val schedule: TaskSchedule,
    val jobs: List<*>,
    val executionTriggers: List<*>,
    val interruptionTriggers: List<*>,
    val isNetworkIntensive: Boolean = false,
    val useCrossTaskDelay: Boolean = false,
    val rescheduleOnFailFromThisTaskOnwards: String = "",
    val measurementConfig: MeasurementConfig? = null,
    val dataUsageLimits: DataUsageLimits = DataUsageLimits.defaultLimits(),
    val excludedFromSdkDataUsageLimits: Boolean = true,
    val crossTaskDelayGroups: List<*> = listOf<Char>(),
    val priority: Int = 0,
    val wifiSsidRegex: String? = null
)
