/*
 * Maps ThroughputSettings to a JSON object with six numeric keys and back. serialize writes every
 * value without conditions. deserialize wraps the object in JsonThroughputSettings, which fills
 * absent optional keys with fixed defaults. The two thresholds are resolved lazily on first read,
 * while the session limits and minimum byte counts are read when the wrapper is constructed.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ThroughputSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class GlobalThroughputSettingsSerializer : ItemSerializer<ThroughputSettings> {

    companion object {
        private const val DEFAULT_DOWNLOAD_THRESHOLD_FIELD = "thresholdDownload"
        private const val DEFAULT_UPLOAD_THRESHOLD_FIELD = "thresholdUpload"
        private const val MAX_INVALID_EVENTS_PER_SESSION_FIELD = "maxEvents"
        private const val MAX_SNAPSHOTS_FIELD = "maxSnapshots"
        private const val MIN_TOTAL_DOWNLOAD_BYTES_FIELD = "minTotalDownloadBytes"
        private const val MIN_TOTAL_UPLOAD_BYTES_FIELD = "minTotalUploadBytes"
    }

    /**
     * Requires a JSON object; maxEvents is read during construction, so a problem with that key
     * surfaces here rather than on a later read.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): ThroughputSettings =
        JsonThroughputSettings(json as JsonObject)

    override fun serialize(src: ThroughputSettings, typeOfSrc: Type, context: JsonSerializationContext?): JsonElement {
        val jsonObj = JsonObject()
        jsonObj.addProperty(DEFAULT_DOWNLOAD_THRESHOLD_FIELD, src.thresholdDownloadBytes)
        jsonObj.addProperty(DEFAULT_UPLOAD_THRESHOLD_FIELD, src.thresholdUploadBytes)
        jsonObj.addProperty(MAX_INVALID_EVENTS_PER_SESSION_FIELD, src.maxInvalidEventsPerSession)
        jsonObj.addProperty(MAX_SNAPSHOTS_FIELD, src.maxSnapshotsPerSession)
        jsonObj.addProperty(MIN_TOTAL_DOWNLOAD_BYTES_FIELD, src.minTotaDownloadBytes)
        jsonObj.addProperty(MIN_TOTAL_UPLOAD_BYTES_FIELD, src.minTotaUploadBytes)

        return jsonObj
    }

    private class JsonThroughputSettings(json: JsonObject) : ThroughputSettings {

        private val defaultDownload: Long by lazy { json.get(DEFAULT_DOWNLOAD_THRESHOLD_FIELD).asLong }
        private val downloadThreshold: Long by lazy {
            if (json.has(DEFAULT_DOWNLOAD_THRESHOLD_FIELD)) json.get(DEFAULT_DOWNLOAD_THRESHOLD_FIELD).asLong else defaultDownload
        }
        private val uploadThreshold: Long by lazy {
            // Without an upload key this falls back to the download threshold, so
            // {"thresholdDownload":500} gives thresholdUploadBytes 500.
            if (json.has(DEFAULT_UPLOAD_THRESHOLD_FIELD)) json.get(DEFAULT_UPLOAD_THRESHOLD_FIELD).asLong else defaultDownload
        }

        /**
         * No has() check guards this key, unlike the keys below it.
         */
        override val maxInvalidEventsPerSession: Int = json.get(MAX_INVALID_EVENTS_PER_SESSION_FIELD).asInt

        override val maxSnapshotsPerSession: Int =
            if (json.has(MAX_SNAPSHOTS_FIELD)) json.get(MAX_SNAPSHOTS_FIELD).asInt else Int.MAX_VALUE


        override val minTotaDownloadBytes: Long =
            if (json.has(MIN_TOTAL_DOWNLOAD_BYTES_FIELD)) json.get(MIN_TOTAL_DOWNLOAD_BYTES_FIELD).asLong else 0L

        override val minTotaUploadBytes: Long =
            if (json.has(MIN_TOTAL_UPLOAD_BYTES_FIELD)) json.get(MIN_TOTAL_UPLOAD_BYTES_FIELD).asLong else 0L


        /**
         * The getters forward to the lazy fields, so each threshold is parsed at most once per
         * instance.
         */
        override val thresholdDownloadBytes: Long
            get() = downloadThreshold

        override val thresholdUploadBytes: Long
            get() = uploadThreshold

    }
}
