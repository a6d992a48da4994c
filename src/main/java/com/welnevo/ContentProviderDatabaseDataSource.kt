/*
 * Implements DataSource on top of a ContentResolver. Each operation resolves a table Uri from the
 * ColumnReader through uriResolver, then runs its query, insert, update or delete inside
 * executeTransaction. executeTransaction acquires a ContentProviderClient for that one call, hands
 * it to a lambda or action object, and afterwards closes or releases it as connectionPolicy
 * decides. It also catches failures, logs and reports them, and returns null, which the
 * count-returning methods map to 0. buildWhereClause builds selections with ? placeholders bound
 * from the value list, while buildInClause puts the values into the string itself.
 */
package com.welnevo

import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

internal class ContentProviderDatabaseDataSource(
    private val contentResolver: ContentResolver,
    private val uriResolver: UriResolver,
    private val connectionPolicy: ClientPolicy,
    private val logger: ErrorReporter,
) : DataSource {

  /**
   * A null selection deletes every row behind the uri. The result is the provider's row count, or
   * 0 when no client was acquired or the call failed.
   */
  override fun deleteAll(columnReader: ColumnReader): Int {
    val uri = uriResolver.resolve(columnReader)
    Logger.v("ContentProviderDatabaseDataSource", "Delete all items uri: $uri")
    val deletedRows =
        executeTransaction(contentResolver, uri) { it?.delete(uri, null, null) ?: 0 } as Int?
    Logger.v(
        "ContentProviderDatabaseDataSource",
        "Delete all items from ${columnReader.tableName()}. deleted rows: $deletedRows")

    return deletedRows ?: 0
  }

  override fun deleteOlderThan(columnReader: ColumnReader, timeInMillis: Long): Int {
    val uri = uriResolver.resolve(columnReader)
    val trimmedRows =
        executeTransaction(contentResolver, uri) {
          // Only rows whose time_in_millis is strictly below the cutoff are removed. For example,
          // cutoff 1000 deletes a row at 999 but keeps one at 1000. The cutoff is bound as a
          // selection argument, not placed in the string.
          it?.delete(uri, "time_in_millis<?", arrayOf(timeInMillis.toString())) ?: 0
        } as Int?
    Logger.v(
        "ContentProviderDatabaseDataSource",
        "Trim database, trimmed items by column name: time_in_millis from ${columnReader.tableName()}. trimmed rows: $trimmedRows")

    return trimmedRows ?: 0
  }

  override fun queryItems(
    columnReader: ColumnReader,
    equalsOptionalWhere: List<String>,
    equalsOptionalValues: List<String>,
  ): List<Any?> {
    val items = mutableListOf<Any>()
    val uri = uriResolver.resolve(columnReader)
    // The values are bound by position to the ? placeholders, so equalsOptionalValues must line up
    // one-to-one with equalsOptionalWhere.
    val whereEqualsOptions = buildWhereClause(equalsOptionalWhere, equalsOptionalValues)
    val whereCondition = equalsOptionalValues.toTypedArray()
    executeTransaction(
        contentResolver,
        uri,
        QueryItemsAction(uri, whereEqualsOptions, whereCondition, this, columnReader, items))

    return items
  }

  override fun queryDistinctTaskIds(
    columnReader: ColumnReader,
    equalsOptionalWhere: List<String>,
    equalsOptionalValues: List<String>,
  ): List<Any?> {
    val databaseResponse = mutableListOf<Any>()
    // databaseResponse is handed to QueryTaskIdsAction and returned as is; the list that
    // queryDistinct returns is ignored here.
    queryDistinct(
        columnReader,
        "task_id",
        equalsOptionalWhere,
        equalsOptionalValues,
        QueryTaskIdsAction(columnReader, databaseResponse))

    return databaseResponse
  }

  override fun insert(columnReader: ColumnReader, contentValues: ContentValues) {
    val uri = uriResolver.resolve(columnReader)
    // The insert result is discarded, so a failure shows up only through the logging and reporting
    // in executeTransaction.
    executeTransaction(contentResolver, uri, InsertAction(uri, contentValues))
  }

  override fun update(
    columnReader: ColumnReader,
    contentValues: ContentValues,
    itemId: Long,
  ): Long {
    val uri = uriResolver.resolve(columnReader)
    val whereCondition = arrayOf(itemId.toString())
    // The row is matched by its id, bound as a string. The provider's updated-row count is widened
    // to Long, and 0 comes back if the client is missing or the call failed.
    return executeTransaction(contentResolver, uri) {
              it?.update(uri, contentValues, "id=?", whereCondition)?.toLong() ?: 0L
            } as Long? ?: 0L
  }

  override fun deleteByIds(columnReader: ColumnReader, itemIds: List<String>): Int {
    // Returning early here also keeps buildInClause from reading values[0] of an empty list.
    if (itemIds.isEmpty()) return 0

    val uri = uriResolver.resolve(columnReader)
    // The ids are quoted inside the selection, e.g. ["3", "7"] gives id IN ('3', '7'), so no
    // selection arguments are passed.
    val selection = buildInClause("id", itemIds)
    val deletedRows = executeTransaction(contentResolver, uri) { it?.delete(uri, selection, null) ?: 0 } as Int?
    Logger.v(
        "ContentProviderDatabaseDataSource",
        "Delete items by id from ${columnReader.tableName()} deleted rows: $deletedRows")

    return deletedRows ?: 0
  }

  override fun deleteByColumn(columnReader: ColumnReader, columnName: String, columnValues: List<String>): Int {
    if (columnValues.isEmpty()) return 0

    val uri = uriResolver.resolve(columnReader)
    val selection = buildInClause(columnName, columnValues)
    val deletedRows = executeTransaction(contentResolver, uri) { it?.delete(uri, selection, null) ?: 0 } as Int?
    Logger.v(
        "ContentProviderDatabaseDataSource",
        "Delete items by column name: $columnName from ${columnReader.tableName()}. deleted rows: $deletedRows")

    return deletedRows ?: 0
  }

  override fun getById(columnReader: ColumnReader, itemId: Long): Any? {
    var item: Any? = null
    val uri = uriResolver.resolve(columnReader)
    executeTransaction(contentResolver, uri) {
      it?.query(
          uri,
          null,
          "id=?",
          arrayOf(itemId.toString()),
          null,
      )?.use {
        // Only the first matching row is read; with no match, item stays null.
        if (it.moveToFirst()) {
          item = columnReader.read(it)
        }
      }
    }

    return item
  }

  override fun queryTaskNames(columnReader: ColumnReader): List<Any?> {
    val taskNames = ArrayList<Any>()
    // Empty lists make buildWhereClause return null, so distinct task_name values come from the
    // whole table.
    queryDistinct(
        columnReader,
        "task_name",
        emptyList(),
        emptyList(),
        QueryTaskNamesAction(columnReader, taskNames))
    return taskNames
  }

  fun queryDistinct(
    columnReader: ColumnReader,
    columnName: String,
    equalsOptionalWhere: List<String>,
    equalsOptionalValues: List<String>,
    action: (cursor: Cursor) -> Unit
  ): List<Any?> {
    val items = mutableListOf<Any>()
    val uri = uriResolver.resolve(columnReader)
    // DISTINCT goes inside the projection so the provider's SELECT returns each value once; the
    // rows are ordered by id.
    val columns = "DISTINCT $columnName"

    // translate lists into query
    val whereEqualsOptions = buildWhereClause(equalsOptionalWhere, equalsOptionalValues)
    val whereCondition = equalsOptionalValues.toTypedArray()

    executeTransaction(contentResolver, uri) {
      it?.query(uri, arrayOf(columns), whereEqualsOptions, whereCondition, "id")?.use {
        // Each row, including the first, is handed to action; an empty cursor calls it zero times.
        if (it.moveToFirst()) {
          do {
            action(it)
          } while (it.moveToNext())
        }
      }
    }
    return items
  }

  fun buildInClause(columnName: String, values: List<Any>) : String {
    // The type of the first value decides the quoting for all the values. A non-empty list is a
    // precondition, since an empty one throws here.
    val isValueString = values[0] is String
    // Builds "<column> IN (...)" from the values; string values are wrapped in single quotes,
    // with any single quote inside them doubled.
    // Result: "country_id IN ('us', 'uk', 'it')"
    return values.joinToString(prefix = columnName + " IN (", postfix = ")") {
      "${if (isValueString) "'${it.toString().replace("'", "''")}'" else "$it"}"
    }
  }

  // returns a query with the provided columns joined by AND when they differ,
  // or by OR when they are all the same column
  fun buildWhereClause(
    equalsOptionalWhere: List<String>,
    equalsOptionalValues: List<String>
  ): String? {
    if (equalsOptionalWhere.isEmpty() || equalsOptionalValues.isEmpty()) return null

    // Example: [status, status] gives "status = ? OR status = ?", while [status, type] gives
    // "status = ? AND type = ?". A null return means the query has no filter at all.
    val containsAndInsteadOfOr = equalsOptionalWhere.any { it != equalsOptionalWhere.first() }
    val selection = StringBuilder()
    equalsOptionalWhere.forEachIndexed { keyIndex, key ->
      selection.append("$key = ?")
      if (keyIndex < equalsOptionalWhere.size - 1) {
        if (containsAndInsteadOfOr) {
          selection.append(" AND ")
        } else {
          selection.append(" OR ")
        }
      }
    }

    return selection.toString()
  }

  fun executeTransaction(
    contentResolver: ContentResolver,
    uri: Uri,
    action: (ContentProviderClient?) -> Any?
  ): Any? {
    return try {
      // A null client, when no provider matches the uri, is still passed on; the callers' safe
      // calls then yield 0 or no result.
      val contentProviderClient = contentResolver.acquireContentProviderClient(uri)
      try {
        action(contentProviderClient)
      } finally {
        // The policy decides between close() and release(). This also runs when action throws.
        if (connectionPolicy.shouldCloseClient()) {
          contentProviderClient?.close()
        } else {
          contentProviderClient?.release()
        }
      }
    } catch (error: Exception) {
      // Any exception from acquiring the client, running the action or closing the client ends up
      // here. It is logged, reported to the ErrorReporter and becomes a null result.
      Logger.e("ContentProviderDatabaseDataSource", error)
      logger.report("Exception when executing transaction in ContentProviderDataBaseSource", error)
      null
    }
  }

}
