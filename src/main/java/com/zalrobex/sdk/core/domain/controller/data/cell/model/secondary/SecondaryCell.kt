/*
 * Models one neighbouring cell as a technology-specific identity with an optional signal and
 * connection, and converts lists of such cells to and from JSON. The sealed subtypes differ only
 * in their identity and signal types and in the CellType each reports. create picks the subtype
 * from the runtime types of the identity and signal, and falls back to the shared UnknownCell. The
 * companion's fromJson and toJson share one lazily built parser and one list type token.
 */
package com.zalrobex.sdk.core.domain.controller.data.cell.model.secondary

import com.zalrobex.weplansdk.CellConnection
import com.zalrobex.weplansdk.CellIdentityReadable
import com.zalrobex.weplansdk.CellSignalReadable
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.GsmCellIdentity
import com.zalrobex.weplansdk.GsmCellSignal
import com.zalrobex.weplansdk.JsonParser
import com.zalrobex.weplansdk.JsonParserProvider
import com.zalrobex.weplansdk.LteCellIdentity
import com.zalrobex.weplansdk.LteCellSignal
import com.zalrobex.weplansdk.NrCellIdentity
import com.zalrobex.weplansdk.NrCellSignal
import com.zalrobex.weplansdk.WcdmaCellIdentity
import com.zalrobex.weplansdk.WcdmaCellSignal
import com.google.gson.reflect.TypeToken

/**
 * A class to model all NeighboringCells
 */
sealed class SecondaryCell<CellIdentity : CellIdentityReadable, CellSignal : CellSignalReadable>(
    val identity: CellIdentity,
    val signal: CellSignal?,
    private val connection: CellConnection?) {

    /**
     * Each subtype supplies this through a getter, so the value follows from the subtype and is
     * not stored per instance.
     */
    abstract val type: CellType

    class NrCell(identity: NrCellIdentity,
                 signal: NrCellSignal?,
                 connection: CellConnection?): SecondaryCell<NrCellIdentity, NrCellSignal>(
        identity,
        signal,
        connection
    ) {
        override val type: CellType get() = CellType.NR
    }

    class LteCell(identity: LteCellIdentity,
                  signal: LteCellSignal?,
                  connection: CellConnection?): SecondaryCell<LteCellIdentity, LteCellSignal>(
        identity,
        signal,
        connection
    ) {
        override val type: CellType get() = CellType.LTE

    }

    class WcdmaCell(identity: WcdmaCellIdentity,
                    signal: WcdmaCellSignal?,
                    connection: CellConnection?): SecondaryCell<WcdmaCellIdentity, WcdmaCellSignal>(
        identity,
        signal,
        connection
    ) {
        override val type: CellType get() = CellType.WCDMA

    }

    class GsmCell(identity: GsmCellIdentity,
                  signal: GsmCellSignal?,
                  connection: CellConnection?): SecondaryCell<GsmCellIdentity, GsmCellSignal>(
        identity,
            signal,
            connection
    ) {
        override val type: CellType get() = CellType.GSM

    }

    /**
     * One shared singleton with the Unknown identity and no signal or connection, so every
     * unmatched create call returns this same instance.
     */
    object UnknownCell: SecondaryCell<CellIdentityReadable.Unknown, CellSignalReadable>(
        CellIdentityReadable.Unknown,
        null,
        null
    ) {
        override val type: CellType get() = CellType.UNKNOWN
    }

    companion object {

        /**
         * The unchecked cast is needed because each branch builds a concrete subtype, while the
         * signature promises the caller's own type parameters.
         */
        @Suppress("UNCHECKED_CAST")
        fun <CellIdentity : CellIdentityReadable, CellSignal : CellSignalReadable>
                create(identity: CellIdentity,
                       signal: CellSignal?,
                       connection: CellConnection? = null): SecondaryCell<CellIdentity, CellSignal> {
            // A branch matches only when the signal is null or belongs to the same technology as
            // the identity; for example, an LteCellIdentity with an NrCellSignal fails every
            // branch and yields UnknownCell.
            return when {
                identity is NrCellIdentity && (signal == null || signal is NrCellSignal) -> {
                    // The safe cast passes a null signal on as null instead of throwing.
                    NrCell(identity, signal as? NrCellSignal, connection)
                }
                identity is LteCellIdentity && (signal == null || signal is LteCellSignal) -> {
                    LteCell(identity, signal as? LteCellSignal, connection)
                }
                identity is WcdmaCellIdentity && (signal == null || signal is WcdmaCellSignal) -> {
                    WcdmaCell(identity, signal as? WcdmaCellSignal, connection)
                }
                identity is GsmCellIdentity && (signal == null || signal is GsmCellSignal) -> {
                    GsmCell(identity, signal as? GsmCellSignal, connection)
                }
                else -> {
                    UnknownCell
                }
            } as SecondaryCell<CellIdentity, CellSignal>
        }
        /**
         * The parser is fetched on first use and then reused by both fromJson and toJson.
         */
        private val parserLazy = lazy { JsonParserProvider.getJsonParser<SecondaryCell<*,*>>() }
        private val parser: JsonParser<SecondaryCell<*, *>> get() = parserLazy.value
        /**
         * The anonymous subclass keeps the full generic list type at runtime, so the parser reads
         * and writes whole lists.
         */
        val listTypeToken = object: TypeToken<List<SecondaryCell<*, *>>>(){}

        @Suppress("UNCHECKED_CAST")
        fun fromJson(json: String?): List<SecondaryCell<CellIdentityReadable, CellSignalReadable>> {
            // A null input returns an empty list without creating the parser, and a null result
            // from the parser also becomes an empty list.
            return json?.let {
                parser.fromJson(it, listTypeToken) as List<SecondaryCell<CellIdentityReadable, CellSignalReadable>>?
            } ?: emptyList()
        }

        /**
         * Writes with the same list type token that fromJson reads with.
         */
        fun toJson(cellList: List<SecondaryCell<CellIdentityReadable, CellSignalReadable>>): String {
            return parser.toJson(cellList, listTypeToken)
        }
    }

}
