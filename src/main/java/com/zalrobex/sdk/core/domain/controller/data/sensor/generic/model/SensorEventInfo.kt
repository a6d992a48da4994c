/*
 * Describes one sensor reading: its values, accuracy, time and sensor type. The companion converts
 * whole lists of readings to and from JSON, using a lazily created parser and a type token that
 * keeps the list's generic type at runtime.
 */
package com.zalrobex.sdk.core.domain.controller.data.sensor.generic.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.JsonParser
import com.zalrobex.weplansdk.JsonParserProvider
import com.zalrobex.weplansdk.SensorType
import com.google.gson.reflect.TypeToken

interface SensorEventInfo {
    val date: WeplanDate
    val values: List<Float>
    val accuracy: Int
    val time: Long
    val sensorType: SensorType
    fun isValid(): Boolean

    companion object {
        private val parserLazy = lazy { JsonParserProvider.getJsonParser<SensorEventInfo>() }
        private val parser: JsonParser<SensorEventInfo> get() = parserLazy.value
        private val listTypeToken = object: TypeToken<List<SensorEventInfo>>(){}

        /**
         * A null input returns an empty list without creating the parser, and a null parse result
         * also becomes an empty list.
         */
        fun fromJson(json: String?): List<SensorEventInfo> {
            return json?.let {
                parser.fromJson(it, listTypeToken)
            } ?: emptyList()
        }

        /**
         * Uses the same list type token as fromJson.
         */
        fun toJson(sensorEventList: List<SensorEventInfo>): String {
            return parser.toJson(sensorEventList, listTypeToken)
        }
    }
}
