/*
 * Generic OrmLite-backed store for one entity type with integer ids, built on a
 * RuntimeExceptionDao from the given helper. Save, query, clear and delete failures are logged and
 * swallowed, and the call then returns null or nothing. getCount is the exception and lets its
 * errors propagate.
 */
package com.zalrobex.sdk.core.repository.sqlite

import com.zalrobex.utils.logger.Logger
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.table.TableUtils
import java.sql.SQLException

internal abstract class OrmLiteBasicDataSource<RAW: Any>(
    val typeParameterClass: Class<RAW>,
    private val helper: OrmLiteSqliteOpenHelper
) : BasicDataSource<RAW> {
    val dao : RuntimeExceptionDao<RAW, Int> = helper.getRuntimeExceptionDao(typeParameterClass)

    override fun saveRaw(data: RAW) {
        try {
            dao.createOrUpdate(data)
        } catch (ex: RuntimeException) {
            Logger.Log.error(ex, "Error trying to save data")
        }
    }

    override fun saveRawBatch(data: List<RAW>) {
        try {
            // Runs all saves inside one OrmLite batch. Each saveRaw catches its own error, so a
            // failing row is logged and the rest still save.
            dao.callBatchTasks { saveAll(data) }
        } catch (e: Exception) {
            Logger.Log.error(e, "Error trying to save batch")
        }
    }

    private fun saveAll(list: List<RAW>) {
        list.forEach { saveRaw(it) }
    }

    override fun getFirst(): RAW? {
        return try {
            dao.queryBuilder().queryForFirst()
        } catch (ex: SQLException) {
            Logger.Log.error(ex, "Error trying to get if data is empty")
            null
        }
    }

    override fun clear() {
        try {
            // Removes every row but keeps the table itself.
            TableUtils.clearTable(helper.connectionSource, typeParameterClass)
        } catch (ex: SQLException) {
            Logger.Log.error(ex, "Error clearing table %s from %s", typeParameterClass.name,
                helper.databaseName)
        }
    }

    override fun delete(data: RAW?) {
        try {
            // A null argument deletes nothing.
            data?.apply { dao.delete(this) }
        } catch (e: Exception) {
            Logger.Log.error(e, "Error trying to delete data")
        }
    }

    override fun deleteBatch(ids: List<Int>) {
        try {
            dao.deleteIds(ids)
        } catch (e: Exception) {
            Logger.Log.error(e, "Error trying to delete batch")
        }
    }

    /**
     * An error in getFirst also returns null, so a failed read reports the table as empty.
     */
    override fun isEmpty(): Boolean = getFirst() == null

    override fun getCount(): Long {
        return dao.countOf()
    }
}
