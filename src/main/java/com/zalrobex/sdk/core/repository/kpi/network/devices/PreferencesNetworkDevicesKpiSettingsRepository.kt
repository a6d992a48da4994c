/*
 * Persists NetworkDevicesSettings, a delay and a timeout, as one JSON string preference and serves
 * it through a cached settings property. Loading lives in the companion and receives the
 * repository, so it can fill that instance's cache, but it does so only after parsing a stored
 * value. setSettings writes the preference first and then updates the cache.
 * NetworkDevicesSettingsSerializer maps the two values to the delay and timeout keys and reads
 * them back lazily, with a default for each field.
 */
package com.zalrobex.sdk.core.repository.kpi.network.devices

import com.zalrobex.weplansdk.NetworkDevicesKpiSettingsRepository
import com.zalrobex.weplansdk.NetworkDevicesSettings
import com.zalrobex.weplansdk.PreferencesManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class PreferencesNetworkDevicesKpiSettingsRepository(
    private val preferences: PreferencesManager
) : NetworkDevicesKpiSettingsRepository {

    companion object {
        private const val KEY_NETWORK_DEVICES_SETTINGS = "NetworkDevicesSettings"

        private val gson by lazy {
            GsonBuilder()
                .registerTypeAdapter(
                    NetworkDevicesSettings::class.java,
                    NetworkDevicesSettingsSerializer()
                )
                .create()
        }

        /**
         * Because an empty preference leaves the cache unset, every read repeats the preference
         * lookup until setSettings runs or a value appears in storage.
         */
        private fun loadSettings(repository: PreferencesNetworkDevicesKpiSettingsRepository): NetworkDevicesSettings {
            val json = repository.preferences.getStringPreference(KEY_NETWORK_DEVICES_SETTINGS, "")
            if (json.isEmpty()) {
                // The default is returned without being cached
                return NetworkDevicesSettings.Default
            }

            // The parsed JsonNetworkDevicesSettings becomes the cache, so later reads skip
            // storage.
            return gson.fromJson(json, NetworkDevicesSettings::class.java).also {
                repository.cachedSettings = it
            }
        }
    }

    private var cachedSettings: NetworkDevicesSettings? = null
    override val settings: NetworkDevicesSettings
        get() = cachedSettings ?: loadSettings(this)

    override fun setSettings(settings: NetworkDevicesSettings) {
        val json = gson.toJson(settings, NetworkDevicesSettings::class.java)
        // If this write throws, the cache keeps its previous value.
        preferences.saveStringPreference(KEY_NETWORK_DEVICES_SETTINGS, json)
        cachedSettings = settings
    }

    class NetworkDevicesSettingsSerializer :
        JsonSerializer<NetworkDevicesSettings>,
        JsonDeserializer<NetworkDevicesSettings> {

        companion object {
            private const val FIELD_NETWORK_DEVICES_SETTINGS_DELAY = "delay"
            private const val FIELD_NETWORK_DEVICES_SETTINGS_TIMEOUT = "timeout"
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): NetworkDevicesSettings? {
            // A non-object element fails the cast with ClassCastException.
            return json?.let {
                JsonNetworkDevicesSettings(it as JsonObject)
            }
        }

        override fun serialize(
            src: NetworkDevicesSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            // A null source serializes to null.
            return src?.let {
                JsonObject().apply {
                    addProperty(FIELD_NETWORK_DEVICES_SETTINGS_DELAY, it.delay)
                    addProperty(FIELD_NETWORK_DEVICES_SETTINGS_TIMEOUT, it.timeout)
                }
            }
        }

        class JsonNetworkDevicesSettings(
            json: JsonObject
        ) : NetworkDevicesSettings {

            /**
             * Each field is read on first access. For example, a stored {"timeout":5000} yields
             * Default.delay and a timeout of 5000.
             */
            override val delay: Long by lazy {
                json.get(FIELD_NETWORK_DEVICES_SETTINGS_DELAY)?.asLong
                    ?: NetworkDevicesSettings.Default.delay
            }

            override val timeout: Int by lazy {
                json.get(FIELD_NETWORK_DEVICES_SETTINGS_TIMEOUT)?.asInt
                    ?: NetworkDevicesSettings.Default.timeout
            }
        }
    }
}
