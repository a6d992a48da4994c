/*
 * Stores temporal ids tagged with a relation line plan id, reads them back by that id or all at
 * once, and deletes given entities by row id in one batch.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.user.UserOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.user.model.TemporalIdEntity
import com.zalrobex.weplansdk.TemporalIdDataSource
import com.zalrobex.weplansdk.TemporalIdInfo

class SqlTemporalIdDataSource(context: Context) : UserOrmLiteBasicDataSource<TemporalIdEntity>(context, TemporalIdEntity::class.java), TemporalIdDataSource {
    
    /**
     * Copies rlpId, id and the creation date in milliseconds onto a new entity and writes it
     * through saveRaw.
     */
    override fun save(temporalIdInfo: TemporalIdInfo) {
        TemporalIdEntity().apply { 
            idRlp = temporalIdInfo.rlpId
            ulid = temporalIdInfo.id
            this.creationTimestamp = temporalIdInfo.creationDate.millis
        }.also { 
            saveRaw(it)
        }
    }

    override fun deleteData(sentData: List<*>) {
        // Every element must be a TemporalIdEntity or the cast throws; the rows are removed by
        // their row id (dbId) in one batch.
        sentData.map { (it as TemporalIdEntity).dbId }.run { 
            deleteBatch(this)
        }
    }

    /**
     * Only this method holds the instance lock; it returns the rows whose rlp_id column equals
     * rlpId, or an empty list on any exception.
     */
    @Synchronized
    override fun getAllByRlp(rlpId: Int): List<TemporalIdEntity> {
        return try {
            dao.queryBuilder().where().eq("rlp_id", rlpId).query()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Returns every row regardless of rlp id, and errors also yield an empty list.
     */
    override fun getAll(): List<TemporalIdEntity> {
        return try {
            dao.queryForAll()
        } catch (e: Exception) {
            emptyList()
        }
    }

}
