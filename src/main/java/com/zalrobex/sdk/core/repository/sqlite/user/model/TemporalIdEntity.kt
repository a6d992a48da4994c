/*
 * Maps a temporal id row (ulid, rlp id and creation time) in the temporal_id table to
 * TemporalIdInfo. The start date and validity checks are left to the interface defaults.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.TemporalIdInfo
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "temporal_id")
internal class TemporalIdEntity: TemporalIdInfo {
    object Field {
        const val ID = "_id"
        const val RLP_ID = "rlp_id"
        const val ULID = "ulid"
        const val CREATION_TIMESTAMP = "creation_timestamp"
    }

    // Row id; the interface's id is the ulid
    @DatabaseField(columnName = Field.ID, allowGeneratedIdInsert = true, generatedId = true)
    @set:JvmName("setId")
    var dbId: Int = 0

    @DatabaseField(columnName = Field.ULID)
    var ulid: String = ""

    @DatabaseField(columnName = Field.RLP_ID)
    var idRlp: Int = 0

    @DatabaseField(columnName = Field.CREATION_TIMESTAMP)
    var creationTimestamp: Long = 0

    /**
     * Built once, on the first read of creationDate, so creationTimestamp must be set before then;
     * later changes to it are not seen by creationDate.
     */
    private val lazyCreationDate = lazy {
        WeplanDate(creationTimestamp)
    }

    override val id: String get() = ulid

    override val creationDate: WeplanDate
        get() = lazyCreationDate.value

    override val startDate: WeplanDate
        get() = super.startDate

    /**
     * Exposes idRlp under the interface's name.
     */
    override val rlpId: Int get() = idRlp

    override val isValid: Boolean get() = super.isValid

    override fun isValid(rlpId: Int): Boolean = super.isValid(rlpId)
}
