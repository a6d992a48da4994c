/*
 * Maps BroadcastReceiverEntry rows to and from the broadcast_receivers table, using the
 * DatabaseTable base's cursor helpers for reading and ContentValues for writing.
 */
package com.welnevo;

import android.content.ContentValues;
import android.database.Cursor;

public final class BroadcastReceiverTable extends DatabaseTable {

    @Override
    public final String getTableName() {
        return "broadcast_receivers";
    }

    @Override
    public final Object fromCursor(Cursor cursor) {
        long id = readLong("id", cursor);
        String name = readString("name", cursor);
        // A null name read from the cursor is replaced by "", so the entry never holds a null
        // name.
        if (name == null) {
            name = "";
        }
        return new BroadcastReceiverEntry(id, name);
    }

    @Override
    public final ContentValues toContentValues(Object obj) {
        BroadcastReceiverEntry entry = (BroadcastReceiverEntry) obj;
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", entry.id);
        contentValues.put("name", entry.name);
        return contentValues;
    }

    @Override
    public final String getCreateTableSql() {
        // Because of "if not exists", this can run on every open without failing once the table is
        // there. id is the primary key, so two entries with the same id cannot both be stored.
        return "create table if not exists broadcast_receivers (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL);";
    }
}
