/*
 * Maps key_value_data rows to KeyValue objects and back for an SQLite table keyed by a text id.
 * Reading returns null for a row without an id, and a missing value becomes an empty string; e.g.
 * id k with a null value reads as a KeyValue with id k and value "".
 */
package com.welnevo;

import android.content.ContentValues;
import android.database.Cursor;

public final class KeyValueTable extends ColumnReader {
    @Override
    public final String tableName() {
        return "key_value_data";
    }

    @Override
    public final Object fromCursor(final Cursor cursor) {
        final String id = readString("id", cursor);
        if (id == null) {
            return null;
        }
        String value = readString("value", cursor);
        return new KeyValue(id, (value != null ? value : ""));
    }

    @Override
    public final ContentValues toContentValues(final Object row) {
        final KeyValue keyValue = (KeyValue) row;
        final ContentValues values = new ContentValues();
        // A null row produces null columns, which an insert rejects under the NOT NULL
        // constraints.
        values.put("id", keyValue == null ? null : keyValue.id);
        values.put("value", keyValue == null ? null : keyValue.value);
        return values;
    }

    @Override
    public final String createTableSql() {
        // Uses if not exists, so running it against an existing table leaves that table unchanged.
        return "create table if not exists " + tableName() +
                " (id TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL);";
    }
}
