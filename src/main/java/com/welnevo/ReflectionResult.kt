/*
 * Carries one report of app, SDK, Android and config version details plus a reflection string as a
 * JobResult, and writes them into a JSONObject under fixed upper-case keys. The id defaults to 0
 * and is set through withId, which returns a copy and leaves the original unchanged.
 */
package com.welnevo

import org.json.JSONObject

data class ReflectionResult(
    override val id: Long = 0,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val appVersion: String,
    val sdkVersionCode: String,
    val databaseVersionCode: Int,
    val androidReleaseName: String,
    val deviceSdkInt: String,
    val clientVersionCode: Long,
    val cohortId: String,
    val configRevision: Int,
    val configId: Int,
    val configHash: String,
    val reflection: String
) : JobResult() {
    /**
     * Of the overridden properties, only timeOfResult is written, as TIME. The id, taskId,
     * taskName, jobType and dataEndpoint are not written here. JSONObject.put replaces any value
     * already stored under the same key.
     */
    override fun putJsonFields(jsonObject: JSONObject) {
        jsonObject.put("TIME", timeOfResult)
        jsonObject.put("APP_VRS_CODE", appVersion)
        jsonObject.put("DC_VRS_CODE", sdkVersionCode)
        jsonObject.put("DB_VRS_CODE", databaseVersionCode)
        jsonObject.put("ANDROID_VRS", androidReleaseName)
        jsonObject.put("ANDROID_SDK", deviceSdkInt)
        jsonObject.put("CLIENT_VRS_CODE", clientVersionCode)
        jsonObject.put("COHORT_ID", cohortId)
        jsonObject.put("REPORT_CONFIG_REVISION", configRevision)
        jsonObject.put("REPORT_CONFIG_ID", configId)
        jsonObject.put("CONFIG_HASH", configHash)
        jsonObject.put("REFLECTION", reflection)
    }

    companion object {
        @JvmStatic
        fun withId(reflectionResult: ReflectionResult, id: Long): ReflectionResult {
            return reflectionResult.copy(id = id)
        }
    }
}
