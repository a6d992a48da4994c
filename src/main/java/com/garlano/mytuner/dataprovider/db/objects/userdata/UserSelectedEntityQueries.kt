package com.garlano.mytuner.dataprovider.db.objects.userdata

import android.content.ContentValues
import com.garlano.mytuner.dataprovider.db.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

/**
 * The user's lists in the database: favorites and recents, each entry a radio or a podcast with its
 * position.
 */
object UserSelectedEntityQueries {

    const val FAVORITES = 0
    const val RECENTS = 1

    private const val KIND_RADIO = 0
    private const val KIND_PODCAST = 1
    /**
     * Together with the table's primary key, this matches at most one row.
     */
    private const val ENTRY = "list = ? AND kind = ? AND object_id = ?"

    fun isFavorite(daoSession: DaoSession, item: UserSelectable): Boolean =
        daoSession.readableDatabase.query("user_selected", null, ENTRY, args(FAVORITES, item), null, null, null)
            .use { it.moveToFirst() }

    /**
     * The list's entries, highest position first; an entry whose item left the catalogue is left out.
     */
    fun list(daoSession: DaoSession, list: Int): List<UserSelectedEntity> {
        val rows = daoSession.readableDatabase.query(
            "user_selected", arrayOf("kind", "object_id", "position"), "list = ?", arrayOf(list.toString()),
            null, null, "position DESC"
        ).use { c ->
            val rows = ArrayList<Triple<Int, String, Int>>(c.count)
            // Rows are copied out before the cursor closes, because each lookup below opens its
            // own query.
            while (c.moveToNext()) rows += Triple(c.getInt(0), c.getLong(1).toString(), c.getInt(2))
            rows
        }
        // An entry whose item is no longer in the catalogue maps to null and is dropped from the
        // result. Its row stays in the table.
        return rows.mapNotNull { (kind, id, position) ->
            val item = if (kind == KIND_PODCAST) daoSession.podcasts("id = ?", arrayOf(id)).firstOrNull()
            else daoSession.radios("id = ?", arrayOf(id)).firstOrNull()
            item?.let { UserSelectedEntity(it, position) }
        }
    }

    /**
     * The position above the list's highest.
     */
    fun nextPosition(daoSession: DaoSession, list: Int): Int =
        daoSession.readableDatabase.rawQuery(
            "SELECT COALESCE(MAX(position), -1) + 1 FROM user_selected WHERE list = ?", arrayOf(list.toString())
        ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Adds the item to the list at the position, or moves it there.
     */
    fun put(daoSession: DaoSession, list: Int, item: UserSelectable, position: Int) {
        // replace removes any row with the same list, kind and object_id first, so an item holds
        // one position per list.
        daoSession.writableDatabase.replaceOrThrow("user_selected", null, ContentValues().apply {
            put("list", list); put("kind", kindOf(item)); put("object_id", item.objectId); put("position", position)
        })
    }

    fun remove(daoSession: DaoSession, list: Int, item: UserSelectable) {
        daoSession.writableDatabase.delete("user_selected", ENTRY, args(list, item))
    }

    /**
     * Anything that is not a Podcast is stored as a radio.
     */
    private fun kindOf(item: UserSelectable) = if (item is Podcast) KIND_PODCAST else KIND_RADIO

    private fun args(list: Int, item: UserSelectable) =
        arrayOf(list.toString(), kindOf(item).toString(), item.objectId.toString())
}
