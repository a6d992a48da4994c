/*
 * Per-row cursor callback that appends each row's task_id column, read as Long, to the supplied
 * list.
 */
package com.welnevo

import android.database.Cursor

internal class TaskIdCollector(
    private val columnReader: ColumnReader,
    private val taskIds: ArrayList<Long>
) : (Cursor) -> Unit {

    private val taskIdColumn = "task_id"

    override fun invoke(cursor: Cursor) {
        taskIds.add(columnReader.readLong(taskIdColumn, cursor))
    }
}
