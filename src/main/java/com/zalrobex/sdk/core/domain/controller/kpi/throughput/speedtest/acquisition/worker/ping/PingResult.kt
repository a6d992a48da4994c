/*
 * Holds ping statistics, failed and total counts and a summary. It converts a single result to and
 * from JSON through one companion serializer that is built lazily on first use.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.ping

import com.zalrobex.weplansdk.GsonSerializer
import com.zalrobex.weplansdk.PingInfo
import com.google.gson.reflect.TypeToken

interface PingResult {

    val stats: PingInfo.Details.Stats
    val failedCount: Int
    val count: Int
    val summary: PingInfo.Details.Summary

    fun toJsonString(): String {
        return serializer.toJson(this)
    }

    companion object {

        private val serializer: GsonSerializer<PingResult> by lazy {
            PingResultSerializerFactory()
        }

        /**
         * A null json returns null without touching the serializer.
         */
        fun fromJson(json: String?): PingResult? {
            return json?.run {
                serializer.fromJson(this)
            }
        }

        private val listType = object : TypeToken<List<PingResult>>() {}
    }

}
