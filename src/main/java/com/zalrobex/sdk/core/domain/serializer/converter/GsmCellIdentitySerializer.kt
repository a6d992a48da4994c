/*
 * Serializes a GSM cell identity into a JSON object and rebuilds it from one, using Int.MAX_VALUE
 * to mark an unknown numeric field. Writing always emits source, mcc and mnc. It adds cid and lac
 * only for a known cell id, and adds arfcn and bsic only when the cell id is known and
 * OSVersionUtils.isGreaterOrEqualThanNougat() returns true. Reading sets each absent number to
 * Int.MAX_VALUE, each absent operator name to null and an absent source to Unknown, so omitted
 * keys come back as the same markers.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.weplansdk.CellIdentitySource
import com.zalrobex.weplansdk.GsmCellIdentity
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

/**
 * These top-level keys are file-private, so the SOURCE name here does not clash with same-named
 * constants in other files of this package.
 */
private const val MNC = "mnc"
private const val MCC = "mcc"
private const val CID = "cid"
private const val LAC = "lac"
private const val ARFCN = "arfcn"
private const val BSIC = "bsic"
private const val SOURCE = "source"
private const val OPERATOR_SHORT = "operatorNameShort"
private const val OPERATOR_LONG = "operatorNameLong"

internal class GsmCellIdentitySerializer : ItemSerializer<GsmCellIdentity> {

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): GsmCellIdentity {
        // The element must be a JSON object; the wrapper reads every field eagerly when it is
        // constructed.
        return JsonGsmCellIdentity(json as JsonObject)
    }

    override fun serialize(src: GsmCellIdentity, typeOfSrc: Type, context: JsonSerializationContext?): JsonElement {
        val jsonObj = JsonObject()

        jsonObj.addProperty(SOURCE, src.source.value)
        jsonObj.addProperty(MCC, src.mcc)
        jsonObj.addProperty(MNC, src.mnc)
        // For example, a cid of Int.MAX_VALUE skips cid, lac, arfcn and bsic together, even when
        // lac holds a real value.
        if(src.cid < Int.MAX_VALUE) {
            jsonObj.addProperty(CID, src.cid)
            jsonObj.addProperty(LAC, src.lac)

            if (OSVersionUtils.isGreaterOrEqualThanNougat()) {
                jsonObj.addProperty(ARFCN, src.arfcn)
                jsonObj.addProperty(BSIC, src.bsic)
            }
        }
        // A null operator name is left out rather than written as JSON null.
        src.operatorNameShort?.apply {
            jsonObj.addProperty(OPERATOR_SHORT, this)
        }
        src.operatorNameLong?.apply {
            jsonObj.addProperty(OPERATOR_LONG, this)
        }

        return jsonObj
    }

    private class JsonGsmCellIdentity(json: JsonObject) : GsmCellIdentity {

        override val source: CellIdentitySource =
                json.get(SOURCE)?.asInt?.let { CellIdentitySource.fromValue(it) }
                        ?: CellIdentitySource.Unknown
        override val cid: Int =
            if (json.has(CID)) json.get(CID).asInt else Int.MAX_VALUE
        override val lac: Int =
            if (json.has(LAC)) json.get(LAC).asInt else Int.MAX_VALUE
        override val mcc: Int =
            if (json.has(MCC)) json.get(MCC).asInt else Int.MAX_VALUE
        override val mnc: Int =
            if (json.has(MNC)) json.get(MNC).asInt else Int.MAX_VALUE
        override val arfcn: Int =
            if (json.has(ARFCN)) json.get(ARFCN).asInt else Int.MAX_VALUE
        override val bsic: Int =
            if (json.has(BSIC)) json.get(BSIC).asInt else Int.MAX_VALUE
        override val operatorNameShort: String? =
                if (json.has(OPERATOR_SHORT)) json.get(OPERATOR_SHORT).asString else null
        override val operatorNameLong: String? =
                if (json.has(OPERATOR_LONG)) json.get(OPERATOR_LONG).asString else null

    }
}
