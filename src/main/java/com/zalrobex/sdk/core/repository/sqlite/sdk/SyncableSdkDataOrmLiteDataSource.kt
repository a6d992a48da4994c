/*
 * Adds sync queries to the SDK data source: reading the newest row, reading rows inside a
 * timestamp window, and deleting rows by their row ids.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SyncableEntity
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.Snapshot
import com.zalrobex.weplansdk.SyncableDataSource
import java.sql.SQLException

internal abstract class SyncableSdkDataOrmLiteDataSource<
        RAW: SyncableEntity<SNAPSHOT>, SNAPSHOT: Snapshot>(
    context: Context,
    classType: Class<RAW>
): SdkDataOrmLiteBasicDataSource<RAW>(context, classType), SyncableDataSource<RAW> {

    override fun getLast(): RAW? {
        return try {
            // Sorting by timestamp descending with limit 1 gives the newest row. The result is
            // null when the table is empty or the query fails.
            dao.queryBuilder().limit(1L)
                .orderBy("timestamp", false)
                .query().firstOrNull()
        } catch (ex: SQLException) {
            Logger.Log.error(ex, "Error getting last $typeParameterClass")
            null
        }
    }

    override fun deleteData(data: List<RAW>) {
        val rowIdList = data.map { it.rowId }
        deleteBatch(rowIdList)
    }


    override fun getData(startMillis: Long, endMillis: Long, limit: Long): List<RAW> {
        return try {
            // BETWEEN is inclusive. With 1000, 2000 and limit 50, this returns up to 50 rows whose
            // timestamp is from 1000 to 2000, lowest _id first. An error yields an empty list.
            dao.queryBuilder().limit(limit).orderBy("_id", true)
                .where()
                    .between("timestamp", startMillis, endMillis)
            .query()
        } catch (ex: SQLException) {
            Logger.Log.error(ex, "Error getting unsent $typeParameterClass list")
            listOf()
        }
    }

}
