/*
 * Stores temporal ID settings as JSON in a single preference entry and keeps the last value read
 * or saved in memory, answering TemporalIdSettings.Default when nothing is stored. saveSettings
 * replaces the cached value and writes the preference on the calling thread. getSettings reads the
 * preference only while the cache is empty. Neither method takes a lock.
 */
package com.zalrobex.sdk.core.repository.identity.temporal

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.PreferencesManager
import com.zalrobex.weplansdk.SettingsRepository
import com.zalrobex.weplansdk.TemporalIdSettings
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class PreferencesTemporalIdSettingsRepository(private val preferences: PreferencesManager) : SettingsRepository<TemporalIdSettings> {

    companion object {
        private const val Key = "TemporalIdSettings"

        /**
         * Held in the companion, so one Gson is built on first use and shared by every instance.
         */
        private val gsonLazy = lazy {
            createTemporalIdGson()
        }

        private val gson: Gson by gsonLazy
    }

    private var cachedSettings: TemporalIdSettings? = null

    override fun saveSettings(settings: TemporalIdSettings) {
        cachedSettings = settings

        preferences.saveStringPreference(Key, gson.toJson(settings, TemporalIdSettings::class.java))
    }

    private fun readSettings(): TemporalIdSettings? {
        val json = preferences.getStringPreference(Key, "")

        return if (json.isNotEmpty()) {
            gson.fromJson(json, TemporalIdSettings::class.java)
        } else {
            null
        }
    }

    override fun getSettings(): TemporalIdSettings {
        // An empty preference returns Default without caching it, so the preference is read again
        // on the next call.
        return cachedSettings ?: readSettings()?.also {
            cachedSettings = it
        } ?: TemporalIdSettings.Default
    }

    class TemporalIdSettingsSerializer: ItemSerializer<TemporalIdSettings> {

        /**
         * A null src gives a null element instead of an empty object.
         */
        override fun serialize(src: TemporalIdSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
            return src?.let {
                JsonObject().apply {
                    addProperty("realAccountInfoEnabled", src.isRealAccountInfoEnabled)
                    addProperty("validDays", src.validDays)
                }
            }
        }

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TemporalIdSettings? {
            return json?.let {
                JsonTemporalIdSettings(json as JsonObject)
            }
        }

        /**
         * Each absent key falls back to the matching Default field on its own. For example,
         * {"validDays": 7} yields 7 days, with isRealAccountInfoEnabled taken from Default.
         */
        class JsonTemporalIdSettings(json: JsonObject) : TemporalIdSettings {

            override val isRealAccountInfoEnabled: Boolean = json["realAccountInfoEnabled"]?.asBoolean
                ?: TemporalIdSettings.Default.isRealAccountInfoEnabled
            override val validDays: Int = json["validDays"]?.asInt
                ?: TemporalIdSettings.Default.validDays
        }
    }
}
