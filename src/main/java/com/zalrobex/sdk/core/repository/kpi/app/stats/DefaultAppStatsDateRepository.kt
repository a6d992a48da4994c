/*
 * Keeps two separate JSON records in preferences: the four dates passed to saveSentDates (daily
 * data, daily, weekly and monthly usage) and the app-stats settings. Each record has its own key
 * and its own in-memory copy, which is filled on first read and replaced on save. When a key is
 * empty, the dates fall back to EmptyAppStatsDates and the settings to AppStatsSettings.Default,
 * and neither fallback is cached. The nested serializer classes write each date as its millis
 * value and each setting as a named property, then read them back with per-field fallbacks.
 * Nothing here is synchronized.
 */
package com.zalrobex.sdk.core.repository.kpi.app.stats

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AppStatsRepository
import com.zalrobex.weplansdk.AppStatsSettings
import com.zalrobex.weplansdk.PreferencesManager
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class DefaultAppStatsDateRepository(private val preferences: PreferencesManager) :
    AppStatsRepository {

    companion object {

        private const val DatesKey = "AppStatsSentDates"
        private const val SettingsKey = "AppStatsRemoteSettings"

        /**
         * One Gson is shared by all instances and built on first use.
         */
        private val gsonLazy = lazy {
            createAppStatsGson()
        }

        private val gson: Gson by gsonLazy
    }

    /**
     * The four dates are read and written together as one record, and each getter below picks one
     * field from it.
     */
    interface AppStatsDates {
        val dataDaily: WeplanDate
        val usageWeekly: WeplanDate
        val usageDaily: WeplanDate
        val usageMonthly: WeplanDate
    }

    /**
     * Every date is WeplanDate(0), the same value JsonAppStatsDates gives a missing key, so
     * callers see no difference between having no record and having a record that lacks a field.
     * Each read builds a new WeplanDate.
     */
    object EmptyAppStatsDates: AppStatsDates {
        override val dataDaily: WeplanDate
            get() = WeplanDate(0)
        override val usageWeekly: WeplanDate
            get() = WeplanDate(0)
        override val usageDaily: WeplanDate
            get() = WeplanDate(0)
        override val usageMonthly: WeplanDate
            get() = WeplanDate(0)
    }

    /**
     * The constructor order is dataDaily, usageDaily, usageWeekly, usageMonthly, which differs
     * from the interface's declaration order, so positional callers must follow this order.
     */
    class SentDates(dataDaily: WeplanDate,
                    usageDaily: WeplanDate,
                    usageWeekly: WeplanDate,
                    usageMonthly: WeplanDate): AppStatsDates {

        override val dataDaily: WeplanDate = dataDaily
        override val usageDaily: WeplanDate = usageDaily
        override val usageWeekly: WeplanDate = usageWeekly
        override val usageMonthly: WeplanDate = usageMonthly

    }

    /**
     * Both caches start empty and are filled only by a read or a save. They are independent, so
     * reading one never loads the other.
     */
    private var cachedDates: AppStatsDates? = null
    private var cachedSettings: AppStatsSettings? = null

    /**
     * The preference is written before the cache is updated, so if the write throws, the cache
     * keeps its previous dates.
     */
    override fun saveSentDates(dataDaily: WeplanDate, usageDaily: WeplanDate, usageWeekly: WeplanDate, usageMonthly: WeplanDate) {
        val newDates = SentDates(dataDaily, usageDaily, usageWeekly, usageMonthly)

        gson.toJson(newDates, AppStatsDates::class.java)?.let {
            preferences.saveStringPreference(DatesKey, it)
        }

        cachedDates = newDates
    }

    override fun saveSettings(settings: AppStatsSettings) {
        gson.toJson(settings, AppStatsSettings::class.java)?.let {
            preferences.saveStringPreference(SettingsKey, it)
        }

        cachedSettings = settings
    }

    /**
     * With nothing stored, this returns EmptyAppStatsDates and leaves the cache null, so each
     * getter below reads the preference again until saveSentDates runs.
     */
    private fun currentDates(): AppStatsDates {
        return cachedDates ?: readDates()?.also {
            cachedDates = it
        } ?: EmptyAppStatsDates
    }

    private fun readDates(): AppStatsDates? {
        val json = preferences.getStringPreference(DatesKey, "")

        return if (json.isNotEmpty()) {
            gson.fromJson(json, AppStatsDates::class.java)
        } else {
            null
        }
    }

    private fun readSettings(): AppStatsSettings? {
        val json = preferences.getStringPreference(SettingsKey, "")

        return if (json.isNotEmpty()) {
            gson.fromJson(json, AppStatsSettings::class.java)
        } else {
            null
        }
    }

    override fun getSettings(): AppStatsSettings {
        return cachedSettings ?: readSettings()?.also {
            cachedSettings = it
        } ?: AppStatsSettings.Default
    }

    /**
     * Each of these getters calls currentDates, so the first one to run loads the whole record and
     * the others answer from the cache.
     */
    override fun getDataDailySentDate(): WeplanDate {
        return currentDates().dataDaily
    }

    override fun getUsageWeeklySentDate(): WeplanDate {
        return currentDates().usageWeekly
    }

    override fun getUsageMonthlySentDate(): WeplanDate {
        return currentDates().usageMonthly
    }

    override fun getUsageDailySentDate(): WeplanDate {
        return currentDates().usageDaily
    }

    /**
     * Writes the five settings as named properties, and JsonAppStatsSettings reads the same names
     * back.
     */
    class AppStatsSettingsSerializer: JsonSerializer<AppStatsSettings>, JsonDeserializer<AppStatsSettings> {

        override fun serialize(src: AppStatsSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
            return src?.let {
                JsonObject().apply {
                    addProperty("fineGrained", src.shouldGetFineGrainData())
                    addProperty("dataMaxDays", src.getDataMaxDays())
                    addProperty("usageMaxDays", src.getUsageMaxDays())
                    addProperty("usageMaxWeeks", src.getUsageMaxWeeks())
                    addProperty("usageMaxMonths", src.getUsageMaxMonths())
                }
            }
        }

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): AppStatsSettings? {
            return json?.let {
                JsonAppStatsSettings(json as JsonObject)
            }
        }

        /**
         * Each value is parsed from the held JSON on its first call and then kept. An absent key
         * uses the default, so {"dataMaxDays": 30} gives getDataMaxDays() 30 while the other four
         * values come from AppStatsSettings.Default.
         */
        class JsonAppStatsSettings(json: JsonObject) : AppStatsSettings {

            private val fineGrainLazy = lazy {
                json["fineGrained"]?.asBoolean ?: AppStatsSettings.Default.shouldGetFineGrainData()
            }

            private val dataMaxDaysLazy = lazy {
                json["dataMaxDays"]?.asInt ?: AppStatsSettings.Default.getDataMaxDays()
            }

            private val usageMaxDaysLazy = lazy {
                json["usageMaxDays"]?.asInt ?: AppStatsSettings.Default.getUsageMaxDays()
            }

            private val usageMaxWeeksLazy = lazy {
                json["usageMaxWeeks"]?.asInt ?: AppStatsSettings.Default.getUsageMaxWeeks()
            }

            private val usageMaxMonthsLazy = lazy {
                json["usageMaxMonths"]?.asInt ?: AppStatsSettings.Default.getUsageMaxMonths()
            }

            override fun shouldGetFineGrainData(): Boolean {
                return fineGrainLazy.value
            }

            override fun getDataMaxDays(): Int {
                return dataMaxDaysLazy.value
            }

            override fun getUsageMaxDays(): Int {
                return usageMaxDaysLazy.value
            }

            override fun getUsageMaxWeeks(): Int {
                return usageMaxWeeksLazy.value
            }

            override fun getUsageMaxMonths(): Int {
                return usageMaxMonthsLazy.value
            }

        }
    }

    /**
     * A date is stored as its millis value, which JsonAppStatsDates passes back to the WeplanDate
     * constructor when reading.
     */
    class AppStatsDateSerializer: JsonSerializer<AppStatsDates>, JsonDeserializer<AppStatsDates> {

        override fun serialize(src: AppStatsDates?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
            return src?.let {
                JsonObject().apply {
                    addProperty("dataDaily", it.dataDaily.millis)
                    addProperty("usageDaily", it.usageDaily.millis)
                    addProperty("usageWeekly", it.usageWeekly.millis)
                    addProperty("usageMonthly", it.usageMonthly.millis)
                }
            }
        }

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): AppStatsDates? {
            return json?.let {
                JsonAppStatsDates(json as JsonObject)
            }
        }

        /**
         * Fields are read lazily on first access, and a missing key gives WeplanDate(0). For
         * example, a record with only dataDaily set returns that date plus WeplanDate(0) for the
         * three usage dates.
         */
        class JsonAppStatsDates(json: JsonObject) : AppStatsDates {

            private val dataDailyLazy = lazy {
                WeplanDate(json["dataDaily"]?.asLong ?: 0)
            }

            private val usageDailyLazy = lazy {
                WeplanDate(json["usageDaily"]?.asLong ?: 0)
            }

            private val usageWeeklyLazy = lazy {
                WeplanDate(json["usageWeekly"]?.asLong ?: 0)
            }

            private val usageMonthlyLazy = lazy {
                WeplanDate(json["usageMonthly"]?.asLong ?: 0)
            }

            override val dataDaily: WeplanDate
                get() = dataDailyLazy.value

            override val usageWeekly: WeplanDate
                get() = usageWeeklyLazy.value

            override val usageDaily: WeplanDate
                get() = usageDailyLazy.value

            override val usageMonthly: WeplanDate
                get() = usageMonthlyLazy.value

        }

    }
}
