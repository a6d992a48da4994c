/*
 * Writes a DeviceSnapshot as one flat JSON object and reads it back as a lazily parsed view.
 * Scalars such as the timestamp millis, uptime and the three booleans are written directly.
 * Memory, storage, battery, CPU and idle state become nested trees produced by a shared Gson
 * instance, and orientation and data saver are stored as their integer values. Deserializing
 * parses nothing up front: JsonDeviceSnapshot keeps the JsonObject and decodes each property on
 * first read, so a bad or missing key only fails when that property is accessed.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.BatteryInfo
import com.zalrobex.weplansdk.CpuInfo
import com.zalrobex.weplansdk.DataSaverInfo
import com.zalrobex.weplansdk.DeviceIdleState
import com.zalrobex.weplansdk.DeviceSnapshot
import com.zalrobex.weplansdk.MemoryInfo
import com.zalrobex.weplansdk.OrientationInfo
import com.zalrobex.weplansdk.StorageInfo
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class DeviceSnapshotSerializer : ItemSerializer<DeviceSnapshot> {

    private companion object {
        private const val TIMESTAMP_FIELD = "timestamp"
        private const val DEVICE_UP_MILLIS_FIELD = "deviceUpMillis"
        private const val MEMORY_FIELD = "memory"
        private const val STORAGE_FIELD = "storage"
        private const val BATTERY_FIELD = "battery"
        private const val CPU_FIELD = "cpu"
        private const val IDLE_FIELD = "idle"
        private const val POWER_SAVER_MODE_FIELD = "powerSaverMode"
        private const val HOST_APP_ACTIVE_FIELD = "hostAppActive"
        private const val SCREEN_ON_FIELD = "screenOn"
        private const val ORIENTATION_FIELD = "orientation"
        private const val DATA_SAVER_FIELD = "dataSaver"
        
        /**
         * Built once on first use and shared by serialize and by every JsonDeviceSnapshot, so the
         * nested types are written and read with the same configuration from getCustomGsonBuilder.
         */
        val gson: Gson by lazy {
            getCustomGsonBuilder().create()
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext?): DeviceSnapshot? {
        if (json == null) return null
        // Requires a JSON object; the wrapper keeps a reference to it and parses values from it
        // later.
        return JsonDeviceSnapshot(jsonObject = json as JsonObject)
    }

    override fun serialize(src: DeviceSnapshot?, typeOfSrc: Type, context: JsonSerializationContext?): JsonElement? {
        if (src == null) return null

        return JsonObject().apply {
            // Only the epoch millis are stored, so the time zone of the source date is not
            // written.
            addProperty(TIMESTAMP_FIELD, src.timestamp.millis)

            addProperty(DEVICE_UP_MILLIS_FIELD, src.deviceUpMillis)
            
            // The declared interface class is passed so Gson picks its adapter by that type rather
            // than by the runtime class of the value.
            add(MEMORY_FIELD, gson.toJsonTree(src.memory, MemoryInfo::class.java))
            add(STORAGE_FIELD, gson.toJsonTree(src.storage, StorageInfo::class.java))
            add(BATTERY_FIELD, gson.toJsonTree(src.batteryInfo, BatteryInfo::class.java))
            add(CPU_FIELD, gson.toJsonTree(src.cpu, CpuInfo::class.java))
            add(IDLE_FIELD, gson.toJsonTree(src.idle, DeviceIdleState::class.java))
            
            addProperty(POWER_SAVER_MODE_FIELD, src.powerSaverMode)
            addProperty(HOST_APP_ACTIVE_FIELD, src.hostAppActive)
            addProperty(SCREEN_ON_FIELD, src.screenOn)
            // Both enum-like values travel as integers, and the reader maps them back with
            // getOrientationByValue and DataSaverInfo.fromValue.
            addProperty(ORIENTATION_FIELD, src.orientation.value)

            addProperty(DATA_SAVER_FIELD, src.dataSaver.value)
        }
    }

    private class JsonDeviceSnapshot(jsonObject: JsonObject): DeviceSnapshot {

        /**
         * Every property here is a lazy delegate, so each is parsed at most once per instance and
         * later reads reuse the cached value.
         */
        override val timestamp: WeplanDate by lazy {
            WeplanDate(
                millis = jsonObject.get(TIMESTAMP_FIELD).asLong,
                timeZone = WeplanDate.UTC_ZONE)
        }

        override val deviceUpMillis: Long by lazy {
            // jsonObject.get returns null for a missing key, so reading this property then throws
            // instead of giving a default; the other scalar properties behave the same way.
            jsonObject.get(DEVICE_UP_MILLIS_FIELD).asLong
        }

        override val memory: MemoryInfo by lazy {
            // getAsJsonObject picks the nested object for the key, and the shared Gson decodes it
            // with whatever adapter it holds for MemoryInfo.
            gson.fromJson(jsonObject.getAsJsonObject(MEMORY_FIELD), MemoryInfo::class.java)
        }

        override val storage: StorageInfo by lazy {
            gson.fromJson(jsonObject.getAsJsonObject(STORAGE_FIELD), StorageInfo::class.java)
        }
        
        override val batteryInfo: BatteryInfo by lazy {
            gson.fromJson(jsonObject.getAsJsonObject(BATTERY_FIELD), BatteryInfo::class.java)
        }

        override val cpu: CpuInfo by lazy {
            gson.fromJson(jsonObject.getAsJsonObject(CPU_FIELD), CpuInfo::class.java)
        }

        override val idle: DeviceIdleState by lazy {
            gson.fromJson(jsonObject.getAsJsonObject(IDLE_FIELD), DeviceIdleState::class.java)
        }

        override val powerSaverMode: Boolean by lazy {
            jsonObject.get(POWER_SAVER_MODE_FIELD).asBoolean
        }

        override val hostAppActive: Boolean by lazy {
            jsonObject.get(HOST_APP_ACTIVE_FIELD).asBoolean
        }

        override val screenOn: Boolean by lazy {
            jsonObject.get(SCREEN_ON_FIELD).asBoolean
        }

        override val orientation: OrientationInfo by lazy {
            OrientationInfo.getOrientationByValue(jsonObject.get(ORIENTATION_FIELD).asInt)
        }

        override val dataSaver: DataSaverInfo by lazy {
            DataSaverInfo.fromValue(jsonObject.get(DATA_SAVER_FIELD).asInt)
        }
    }
}
