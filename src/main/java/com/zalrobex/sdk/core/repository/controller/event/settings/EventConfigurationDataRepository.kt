/*
 * Keeps trigger settings as JSON in one preference entry, holds the last value read or saved in
 * memory, and falls back to a built-in default when nothing is stored. Reads go through
 * getSettings, which takes the instance lock. saveSettings updates the cached value at once,
 * writes the JSON on a background task, then calls every registered listener on the caller's
 * thread. addListener reads the current value in the background and, on the UI thread, registers
 * the listener and hands it that value.
 */
package com.zalrobex.sdk.core.repository.controller.event.settings

import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.async.uiThread
import com.zalrobex.weplansdk.EventConfigurationRepository
import com.zalrobex.weplansdk.PreferencesManager
import com.zalrobex.weplansdk.TriggerSettings
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList

class EventConfigurationDataRepository(private val preferences: PreferencesManager): EventConfigurationRepository {

    companion object {

        private const val Key = "TriggerSettings"
    }

    /**
     * Returned when the preference is empty. getSettings does not cache it, so each call reads the
     * preference again until a value is saved.
     */
    object DefaultTriggerSettings: TriggerSettings {
        override val isScanWifiTriggerAvailable: Boolean = true
        override val isBadAccuracyTriggerAvailable: Boolean = true
    }

    private val gson: Gson by lazy {
        createTriggerGson()
    }

    private var cachedSettings: TriggerSettings? = null
    private val listeners = CopyOnWriteArrayList<(TriggerSettings) -> Unit>()

    init {
        // Runs the first read off the calling thread so a later getSettings usually answers from
        // memory. It follows the fields above, which it reads.
        doAsync {
            // Warm up cache
            getSettings()
        }
    }

    /**
     * The listener first gets the current value on the UI thread. After that it is called from
     * whatever thread calls saveSettings.
     */
    override fun addListener(listener: (TriggerSettings) -> Unit) {
        doAsync {
            val settings = getSettings()
            uiThread {
                listeners.add(listener)
                listener(settings)
            }
        }
    }

    @Synchronized
    fun getSettings(): TriggerSettings {
        // With nothing stored, readSettings gives null, the also block is skipped, and
        // DefaultTriggerSettings comes back with the cache still null.
        return cachedSettings ?: readSettings()?.also {
            cachedSettings = it
        } ?: DefaultTriggerSettings
    }

    private fun readSettings(): TriggerSettings? {
        val json = preferences.getStringPreference(Key, "")

        return if (json.isNotEmpty()) {
            gson.fromJson(json, TriggerSettings::class.java)
        } else {
            null
        }
    }

    override fun saveSettings(settings: TriggerSettings) {
        // The in-memory copy changes at once, so getSettings sees the new value before the
        // background write finishes; the lock it shares with getSettings keeps a warm-up read
        // from overwriting it with the stored value.
        synchronized(this) { cachedSettings = settings }
        doAsync {
            val json = gson.toJson(settings, TriggerSettings::class.java)
            preferences.saveStringPreference(Key, json)
        }

        // The copy-on-write list lets this loop run while addListener adds on the UI thread. The
        // loop walks a snapshot, so a listener added during it is not called this time.
        listeners.forEach {
            it(settings)
        }
    }

    /**
     * The property names written by serialize are the ones JsonTriggerSettings reads back, so
     * renaming one means changing both.
     */
    class TriggerSettingsSerializer: JsonSerializer<TriggerSettings>, JsonDeserializer<TriggerSettings> {

        /**
         * A null src yields an empty JSON object rather than null.
         */
        override fun serialize(src: TriggerSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
            return JsonObject().apply {
                src?.let {
                    addProperty("scanWifi", it.isScanWifiTriggerAvailable)
                    addProperty("badAccuracy", it.isBadAccuracyTriggerAvailable)
                }
            }
        }

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TriggerSettings {
            return JsonTriggerSettings(json as JsonObject)
        }

        class JsonTriggerSettings(json: JsonObject) : TriggerSettings {

            override val isScanWifiTriggerAvailable: Boolean = json.get("scanWifi").asBoolean
            override val isBadAccuracyTriggerAvailable: Boolean = json.get("badAccuracy").asBoolean
        }
    }
}
