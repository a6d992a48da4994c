/*
 * Keeps data-retention settings in memory and persists them as JSON in a string preference.
 * getSettings returns the cached value first; otherwise it loads and caches the stored JSON. When
 * nothing is stored it returns DataInfoSettings.Default without caching it, so later calls read
 * the preference again. updateSettings replaces the cache at once and writes the preference in a
 * background task, so a read right after an update sees the new value before the write finishes.
 * DataInfoSettingsSerializer is registered as a hierarchy adapter, so Gson uses it for any
 * implementation of the interface.
 */
package com.zalrobex.sdk.core.repository.controller.data.info

import com.zalrobex.utils.async.doAsync
import com.zalrobex.weplansdk.DataInfoSettings
import com.zalrobex.weplansdk.PreferencesManager
import com.zalrobex.weplansdk.SettingsRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class PreferencesDataInfoSettingsRepository(
    private val preferencesManager: PreferencesManager
): SettingsRepository {

    companion object {
        private const val DataInfoSettingsKey = "DataInfoSettings"
    }

    private fun loadSettings(preferencesManager: PreferencesManager): DataInfoSettings? {
        // An empty stored string is treated as "nothing saved", so loadSettings returns null and
        // getSettings falls back to Default.
        val settingsStr = preferencesManager.getStringPreference(DataInfoSettingsKey, "")
        return if (settingsStr.isNotEmpty()) {
            gson.fromJson(settingsStr, DataInfoSettings::class.java)
        } else null
    }

    private val gson: Gson by lazy {
        GsonBuilder()
            .registerTypeHierarchyAdapter(DataInfoSettings::class.java, DataInfoSettingsSerializer())
            .create()
    }

    private var settings: DataInfoSettings? = null

    override fun getSettings(): DataInfoSettings {
        return settings ?: loadSettings(preferencesManager)?.also { settings = it } ?: DataInfoSettings.Default
    }

    override fun updateSettings(dataInfoSettings: DataInfoSettings) {
        settings = dataInfoSettings
        doAsync {
            val settingsStr = gson.toJson(dataInfoSettings, DataInfoSettings::class.java)
            preferencesManager.saveStringPreference(DataInfoSettingsKey, settingsStr)
        }
    }

    class DataInfoSettingsSerializer: JsonDeserializer<DataInfoSettings>, JsonSerializer<DataInfoSettings> {

        companion object {
            private const val DELETE_ENABLED = "deleteEnabled"
            private const val NUM_OF_VALID_DAYS = "validDays"
        }

        override fun serialize(src: DataInfoSettings?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
            return src?.let { dataInfoSettings ->
                JsonObject().apply {
                    // Values are read through the interface methods, so any DataInfoSettings
                    // implementation, including Default, can be written.
                    addProperty(DELETE_ENABLED, dataInfoSettings.canDeleteOldData())
                    addProperty(NUM_OF_VALID_DAYS, dataInfoSettings.getDaysToConsiderDataValid())
                }
            }
        }

        override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): DataInfoSettings? {
            return json?.let {
                // Any element that is not a JsonObject makes this cast throw ClassCastException.
                JsonDataInfoSettings(it as JsonObject)
            }
        }

        class JsonDataInfoSettings(json: JsonObject): DataInfoSettings {

            /**
             * Each missing key falls back to the matching Default value on its own, so JSON
             * holding only deleteEnabled still gets Default's valid-days count.
             */
            private val deleteEnabled: Boolean = json[DELETE_ENABLED]?.asBoolean ?: DataInfoSettings.Default.canDeleteOldData()
            private val validDays: Int = json[NUM_OF_VALID_DAYS]?.asInt ?: DataInfoSettings.Default.getDaysToConsiderDataValid()

            override fun canDeleteOldData(): Boolean = deleteEnabled

            override fun getDaysToConsiderDataValid(): Int = validDays

        }

    }
}
