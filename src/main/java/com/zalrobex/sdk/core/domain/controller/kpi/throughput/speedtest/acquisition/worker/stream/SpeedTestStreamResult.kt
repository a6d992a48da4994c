/*
 * Pairs a download result and an upload result from one speed-test run. It converts the pair to
 * and from JSON through one companion serializer built lazily on first use.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream

import com.zalrobex.weplansdk.DownloadResult
import com.zalrobex.weplansdk.GsonSerializer
import com.zalrobex.weplansdk.UploadResult
import com.google.gson.reflect.TypeToken

interface SpeedTestStreamResult {

    val downloadResult: DownloadResult
    val uploadResult: UploadResult

    fun toJsonString(): String {
        return serializer.toJson(this)
    }

    companion object {

        private val serializer: GsonSerializer<SpeedTestStreamResult> by lazy {
            SpeedTestStreamResultSerializerFactory()
        }

        /**
         * A null json gives null without touching the serializer.
         */
        fun fromJson(json: String?): SpeedTestStreamResult? {
            return json?.run {
                serializer.fromJson(this)
            }
        }

        private val listType = object : TypeToken<List<SpeedTestStreamResult>>() {}
    }
}
