/*
 * Serializes a GSM signal strength by extending the JSON that CellSignalStrengthSerializer writes
 * for the shared signal fields with three GSM values. Int.MAX_VALUE marks an unknown value:
 * serialize omits such values, and JsonGsmCellSignalStrength returns Int.MAX_VALUE for absent GSM
 * keys, so unknown values survive a round trip. The shared dBm, level and rssi keys are read from
 * the same object and fall back to cellSignalStrengthDefault. All numeric values are parsed lazily
 * on first access.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellSignalSource
import com.zalrobex.weplansdk.GsmCellSignalStrength
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

private const val SIGNAL_STRENGTH = "signalStrength"
private const val BIT_ERROR_RATE = "bitErrorRate"
private const val TIMING_ADVANCE = "timingAdvance"
private const val SOURCE = "source"

internal class GsmCellSignalStrengthSerializer : ItemSerializer<GsmCellSignalStrength> {

    /**
     * Skipping the marker keeps placeholder numbers out of the JSON: a timingAdvance of 3 is
     * written, while Int.MAX_VALUE leaves the key out.
     */
    private fun addIfKnown(jsonObject: JsonObject, name: String, value: Int) {
        if(value != Int.MAX_VALUE) {
            jsonObject.addProperty(name, value)
        }
    }

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): GsmCellSignalStrength {
        return JsonGsmCellSignalStrength(json as JsonObject)
    }

    override fun serialize(src: GsmCellSignalStrength, typeOfSrc: Type, context: JsonSerializationContext?): JsonElement {

        // A new base serializer is created on each call; its result must be a JSON object, because
        // the GSM keys are added to it in place.
        val parentJson = CellSignalStrengthSerializer()
            .serialize(src, typeOfSrc, context) as JsonObject

        addIfKnown(parentJson, SIGNAL_STRENGTH, src.signalStrength)
        addIfKnown(parentJson, BIT_ERROR_RATE, src.bitErrorRate)
        addIfKnown(parentJson, TIMING_ADVANCE, src.timingAdvance)

        return parentJson
    }

    class JsonGsmCellSignalStrength(json: JsonObject): GsmCellSignalStrength {

        private val bitErrorRateValue: Int by lazy {
            // A missing key gives Int.MAX_VALUE, which matches the keys addIfKnown leaves out when
            // writing.
            if(json.has(BIT_ERROR_RATE)) {
                json.get(BIT_ERROR_RATE).asInt
            } else Int.MAX_VALUE
        }

        private val timingAdvanceValue: Int by lazy {
            if(json.has(TIMING_ADVANCE)) {
                json.get(TIMING_ADVANCE).asInt
            } else Int.MAX_VALUE
        }

        private val signalStrengthValue: Int by lazy {
            if(json.has(SIGNAL_STRENGTH)) {
                json.get(SIGNAL_STRENGTH).asInt
            } else Int.MAX_VALUE
        }

        private val dbm: Int by lazy {
            // Reads the base keys through CellSignalStrengthSerializer's constants so the reader
            // and the base writer share key names; an absent key takes its value from
            // cellSignalStrengthDefault.
            if(json.has(CellSignalStrengthSerializer.DBM)) {
                json.get(CellSignalStrengthSerializer.DBM).asInt
            } else cellSignalStrengthDefault.dbmValue
        }

        private val levelValue: Int by lazy {
            if(json.has(CellSignalStrengthSerializer.LEVEL)) {
                json.get(CellSignalStrengthSerializer.LEVEL).asInt
            } else cellSignalStrengthDefault.level
        }

        private val rssiValue: Int by lazy {
            if(json.has(CellSignalStrengthSerializer.RSSI)) {
                json.get(CellSignalStrengthSerializer.RSSI).asInt
            } else cellSignalStrengthDefault.rssi
        }

        override val bitErrorRate: Int
            get() = this.bitErrorRateValue

        override val timingAdvance: Int
            get() = this.timingAdvanceValue

        override val signalStrength: Int
            get() = this.signalStrengthValue

        /**
         * Read eagerly at construction; a missing source key yields CellSignalSource.Unknown, and
         * any stored number goes to fromValue.
         */
        override val source: CellSignalSource = json.get(SOURCE)?.asInt
                ?.let { CellSignalSource.fromValue(it) } ?: CellSignalSource.Unknown

        override val dbmValue: Int
            get() = this.dbm

        override val level: Int
            get() = this.levelValue

        override val rssi: Int
            get() = this.rssiValue

    }
}
