/*
 * Keeps one CellDataSettings value, which holds dBm range thresholds for NR, LTE, WCDMA, GSM, CDMA
 * and Wi-Fi, in a single JSON string preference. Reads check an in-memory cache first. On a miss,
 * the stored JSON is parsed through CellDataSettingsSerializer, and if nothing is stored the
 * built-in default is used. setSettings replaces the cache and rewrites the preference. The
 * serializer stores each range set as its own JSON string and rebuilds it through
 * JsonCellDataSettings.
 */
package com.zalrobex.sdk.core.repository.kpi.cell.data

import com.zalrobex.sdk.core.domain.controller.kpi.cell.data.settings.DbmRanges
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellDataSettings
import com.zalrobex.weplansdk.CellDataSettingsRepository
import com.zalrobex.weplansdk.PreferencesManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class PreferencesManagerCellDataSettingsRepository(
    private val preferences: PreferencesManager
): CellDataSettingsRepository {

    companion object {
        private const val KEY_CELL_DATA_SETTINGS = "cellDataSettings"

        /**
         * Registering the adapter makes both toJson and fromJson below use the custom key layout
         * for CellDataSettings.
         */
        private val gson = GsonBuilder()
            .registerTypeAdapter(CellDataSettings::class.java, CellDataSettingsSerializer())
            .create()
    }

    private var cachedSettings: CellDataSettings? = null
    /**
     * Values are looked up in this order: the cache, then the stored JSON, then
     * CellDataSettings.Default. Whichever value is found gets cached, so a given instance reads
     * the preference once and afterwards only setSettings changes what is returned.
     */
    override val settings: CellDataSettings
        get() = cachedSettings ?: loadSettings()?.apply { cachedSettings = this } ?: CellDataSettings.Default.also { cachedSettings = it }

    private fun loadSettings(): CellDataSettings? {
        val json = preferences.getStringPreference(KEY_CELL_DATA_SETTINGS, "")
        if (json.isEmpty()) {
            return null
        }

        // Parsing goes through CellDataSettingsSerializer.deserialize, so the result is a
        // JsonCellDataSettings.
        return gson.fromJson(json, CellDataSettings::class.java)
    }

    override fun setSettings(settings: CellDataSettings) {
        // The cache is set before writing, so reads already return the new value even if saving
        // the preference throws.
        cachedSettings = settings
        // Produces one object with seven string properties, each holding one range set's own JSON.
        val json = gson.toJson(settings, CellDataSettings::class.java)
        preferences.saveStringPreference(KEY_CELL_DATA_SETTINGS, json)
    }

    class CellDataSettingsSerializer : ItemSerializer<CellDataSettings> {

        companion object {
            /**
             * Stored data is looked up by these exact strings, including their casing, so renaming
             * one makes previously saved data for that technology fall back to DbmRanges().
             */
            private const val KEY_NR_DBM_RANGES = "nrCellDbmRange"
            private const val KEY_LTE_DBM_RANGES = "lteCellDbmRange"
            private const val KEY_WCDMA_RSCP_DBM_RANGES = "wcdmaCellRscpRange"
            private const val KEY_WCDMA_RSSI_DBM_RANGES = "wcdmaCellRssiRange"
            private const val KEY_GSM_DBM_RANGES = "gsmCelldbmRange"
            private const val KEY_CDMA_DBM_RANGES = "cdmaCelldbmRange"
            private const val KEY_WIFI_RSSI_DBM_RANGES = "wifiRssiRange"
        }

        /**
         * A non-object element fails the cast with ClassCastException.
         */
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?) =
            json?.let { JsonCellDataSettings(it as JsonObject) }

        override fun serialize(src: CellDataSettings?, typeOfSrc: Type?, context: JsonSerializationContext?) =
            JsonObject().apply {
                // A null source still yields an empty object, which reads back with every range
                // set as DbmRanges().
                src?.let { settings ->
                    addProperty(KEY_NR_DBM_RANGES, settings.nrDbmRangeThresholds.toJson())
                    addProperty(KEY_LTE_DBM_RANGES, settings.lteDbmRangeThresholds.toJson())
                    addProperty(KEY_WCDMA_RSCP_DBM_RANGES, settings.wcdmaRscpRangeThresholds.toJson())
                    addProperty(KEY_WCDMA_RSSI_DBM_RANGES, settings.wcdmaRssiRangeThresholds.toJson())
                    addProperty(KEY_GSM_DBM_RANGES, settings.gsmDbmRangeThresholds.toJson())
                    addProperty(KEY_CDMA_DBM_RANGES, settings.cdmaDbmRangeThresholds.toJson())
                    addProperty(KEY_WIFI_RSSI_DBM_RANGES, settings.wifiRssiRangeThresholds.toJson())
                }
            }


        // Missing or null entries fall back to the default ranges
        class JsonCellDataSettings(json: JsonObject) : CellDataSettings {

            /**
             * Each value is parsed once, when the object is built. For example, a stored object
             * holding only lteCellDbmRange yields parsed LTE ranges and DbmRanges() for the other
             * six.
             */
            override val nrDbmRangeThresholds: DbmRanges =
                json.get(KEY_NR_DBM_RANGES)?.asString?.let { DbmRanges.fromJsonString(it) } ?: DbmRanges()

            override val lteDbmRangeThresholds: DbmRanges =
                json.get(KEY_LTE_DBM_RANGES)?.asString?.let { DbmRanges.fromJsonString(it) } ?: DbmRanges()

            override val wcdmaRscpRangeThresholds: DbmRanges =
                json.get(KEY_WCDMA_RSCP_DBM_RANGES)?.asString?.let { DbmRanges.fromJsonString(it) } ?: DbmRanges()

            override val wcdmaRssiRangeThresholds: DbmRanges =
                json.get(KEY_WCDMA_RSSI_DBM_RANGES)?.asString?.let { DbmRanges.fromJsonString(it) } ?: DbmRanges()

            override val gsmDbmRangeThresholds: DbmRanges =
                json.get(KEY_GSM_DBM_RANGES)?.asString?.let { DbmRanges.fromJsonString(it) } ?: DbmRanges()

            override val cdmaDbmRangeThresholds: DbmRanges =
                json.get(KEY_CDMA_DBM_RANGES)?.asString?.let { DbmRanges.fromJsonString(it) } ?: DbmRanges()

            override val wifiRssiRangeThresholds: DbmRanges =
                json.get(KEY_WIFI_RSSI_DBM_RANGES)?.asString?.let { DbmRanges.fromJsonString(it) } ?: DbmRanges()
        }
    }
}
