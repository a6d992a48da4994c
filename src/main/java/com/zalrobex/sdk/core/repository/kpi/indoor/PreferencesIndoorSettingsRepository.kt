/*
 * Stores indoor KPI settings as two independent string preferences and combines them into one
 * IndoorKpiSettings. One preference holds the base settings, written through a custom Gson
 * adapter. The other holds sensor acquisition settings in their own string format. The first read
 * loads both halves, each falling back to its default when nothing usable is stored, then wraps
 * them in an IndoorSettingsSnapshot and caches it. setSettings writes both preferences and then
 * replaces the cache.
 */
package com.zalrobex.sdk.core.repository.kpi.indoor

import com.zalrobex.weplansdk.IndoorKpiBaseSettings
import com.zalrobex.weplansdk.IndoorKpiSettings
import com.zalrobex.weplansdk.IndoorSettingsRepository
import com.zalrobex.weplansdk.PreferencesManager
import com.zalrobex.weplansdk.SensorAcquisitionSettings
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class PreferencesIndoorSettingsRepository(
    private val preferences: PreferencesManager
): IndoorSettingsRepository {

    companion object {
        private const val KEY_INDOOR_KPI_BASE_SETTINGS = "IndoorKpiBaseSettings"
        private const val KEY_INDOOR_SENSOR_ACQUISITION_SETTINGS = "IndoorSensorSettings"

        /**
         * The Gson instance is built on first use and shared by every instance. Routing
         * IndoorKpiBaseSettings to IndoorKpiBaseSerializer keeps saving and loading on the same
         * wifiScanBanTime layout.
         */
        private val gson by lazy {
            GsonBuilder()
                .registerTypeAdapter(IndoorKpiBaseSettings::class.java, IndoorKpiBaseSerializer())
                .create()
        }

    }

    private var cachedSettings: IndoorKpiSettings? = null
    /**
     * Both halves are loaded together only when the cache is empty. Afterwards the snapshot is
     * returned without touching storage.
     */
    override val settings: IndoorKpiSettings
        get() = cachedSettings ?: IndoorSettingsSnapshot(loadIndoorSettings(), loadSensorSettings()).apply { cachedSettings = this }

    private fun saveIndoorSettings(indoorSettings: IndoorKpiBaseSettings) {
        gson.toJson(indoorSettings, IndoorKpiBaseSettings::class.java).also {
            preferences.saveStringPreference(KEY_INDOOR_KPI_BASE_SETTINGS, it)
        }
    }
    private fun saveSensorSettings(sensorAcquisitionSettings: SensorAcquisitionSettings) {
        preferences.saveStringPreference(
            KEY_INDOOR_SENSOR_ACQUISITION_SETTINGS,
            sensorAcquisitionSettings.toJsonString()
        )
    }

    override fun setSettings(settings: IndoorKpiSettings) {
        // Both halves are written before the cache changes. If a write throws, the cache keeps its
        // previous value.
        saveIndoorSettings(settings.indoorSettings)
        saveSensorSettings(settings.sensorSettings)
        cachedSettings = settings
    }

    private fun loadIndoorSettings(): IndoorKpiBaseSettings {
        val json = preferences.getStringPreference(KEY_INDOOR_KPI_BASE_SETTINGS, "")
        if (json.isEmpty()) {
            return IndoorKpiBaseSettings.Default
        }

        // The adapter turns the stored object into a JsonIndoorKpiBaseSettings.
        return gson.fromJson(json, IndoorKpiBaseSettings::class.java)
    }
    private fun loadSensorSettings(): SensorAcquisitionSettings {
        val json = preferences.getStringPreference(KEY_INDOOR_SENSOR_ACQUISITION_SETTINGS, "")
        if (json.isNotEmpty()) {
            // When parse returns null, execution falls through to the default, just as when
            // nothing is stored. The return inside also leaves the whole function.
            SensorAcquisitionSettings.parse(json)?.also { settings ->
                return settings
            }
        }

        return SensorAcquisitionSettings.Default
    }



    class IndoorSettingsSnapshot(
        override val indoorSettings: IndoorKpiBaseSettings,
        override val sensorSettings: SensorAcquisitionSettings
    ) : IndoorKpiSettings

    class IndoorKpiBaseSerializer:
        JsonSerializer<IndoorKpiBaseSettings>,
        JsonDeserializer<IndoorKpiBaseSettings>
    {
        companion object {
            private const val KEY_WIFI_SCAN_BAN_TIME = "wifiScanBanTime"
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): IndoorKpiBaseSettings? {
            // A non-object element fails the cast with ClassCastException.
            return json?.let { JsonIndoorKpiBaseSettings(it as JsonObject) }
        }

        override fun serialize(
            src: IndoorKpiBaseSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            // A null source yields null rather than an empty object.
            return src?.let {
                JsonObject().apply {
                    addProperty(KEY_WIFI_SCAN_BAN_TIME, it.wifiScanBanTime)
                }
            }
        }

        class JsonIndoorKpiBaseSettings(
            json: JsonObject
        ) : IndoorKpiBaseSettings {
            /**
             * The value is read on first access. A missing key gives the default ban time.
             */
            override val wifiScanBanTime: Long by lazy {
                json.get(KEY_WIFI_SCAN_BAN_TIME)?.asLong ?: IndoorKpiBaseSettings.Default.wifiScanBanTime
            }
        }
    }
}
