/*
 * Creates the five tables the first time the file is opened and drops and rebuilds them all on a
 * version change. Each reader queries one table ordered by rank and turns rows into objects
 * through the Cursor helpers at the end. replaceCatalogue rewrites the four catalogue tables in
 * one transaction, storing each item's list index as its rank. The user_selected table is created
 * and dropped here but read and written only through UserSelectedEntityQueries.
 */
package com.garlano.mytuner.dataprovider.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.Region

/**
 * The app's one SQLite database: the catalogue that APISyncService writes (radios, regions, podcasts
 * and their episodes, each with its rank in the API's answer; a national radio has no region_id) and
 * the user's favorites and recents with their positions (UserSelectedEntityQueries). The Application
 * holds one; callers pass it around.
 */
class DaoSession(context: Context) : SQLiteOpenHelper(context, "mytuner.db", null, 2) {

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, on the first
     * readableDatabase or writableDatabase access.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // region_id, latitude and longitude are the only nullable columns, matching Radio's
        // nullable fields; they are read back through long and real so NULL stays null.
        db.execSQL(
            "CREATE TABLE radios (id INTEGER PRIMARY KEY, title TEXT NOT NULL, image_url TEXT NOT NULL, " +
                "stream_url TEXT NOT NULL, subtitle TEXT NOT NULL, region_id INTEGER, " +
                "latitude REAL, longitude REAL, rank INTEGER NOT NULL)"
        )
        // Every column but the key is NOT NULL, matching Podcast's non-null fields.
        db.execSQL(
            "CREATE TABLE podcasts (id INTEGER PRIMARY KEY, name TEXT NOT NULL, author TEXT NOT NULL, " +
                "image_url TEXT NOT NULL, description TEXT NOT NULL, country_code TEXT NOT NULL, rank INTEGER NOT NULL)"
        )
        db.execSQL("CREATE TABLE regions (id INTEGER PRIMARY KEY, name TEXT NOT NULL, rank INTEGER NOT NULL)")
        // podcast_id holds the podcast's id but no foreign key is declared; the two tables stay in
        // step only because replaceCatalogue rewrites both.
        db.execSQL(
            "CREATE TABLE episodes (id INTEGER PRIMARY KEY, podcast_id INTEGER NOT NULL, title TEXT NOT NULL, " +
                "image_url TEXT NOT NULL, stream_url TEXT NOT NULL, description TEXT NOT NULL, rank INTEGER NOT NULL)"
        )
        // list: 0 favorites, 1 recents; kind: 0 radio, 1 podcast. A higher position is shown first.
        db.execSQL(
            "CREATE TABLE user_selected (list INTEGER NOT NULL, kind INTEGER NOT NULL, object_id INTEGER NOT NULL, " +
                "position INTEGER NOT NULL, PRIMARY KEY (list, kind, object_id))"
        )
    }

    /**
     * Any version change drops all five tables, favorites and recents included, and recreates them
     * empty, so the catalogue must be written again afterwards.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // IF EXISTS keeps the drop from failing when a table is absent.
        listOf("radios", "podcasts", "regions", "episodes", "user_selected").forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
        onCreate(db)
    }

    /**
     * Radios matching the selection, in rank order.
     */
    fun radios(selection: String?, args: Array<String>?): List<Radio> =
        readableDatabase.query("radios", null, selection, args, null, null, "rank").use { c ->
            c.rows {
                // id is read with getLong directly because it is the key; region_id goes through
                // long, so a national station's NULL becomes null rather than 0.
                Radio(
                    c.getLong(c.getColumnIndexOrThrow("id")), c.text("title"), c.text("image_url"),
                    c.text("stream_url"), c.text("subtitle"), c.long("region_id"),
                    c.real("latitude"), c.real("longitude")
                )
            }
        }

    /**
     * Podcasts matching the selection, in rank order.
     */
    fun podcasts(selection: String?, args: Array<String>?): List<Podcast> =
        readableDatabase.query("podcasts", null, selection, args, null, null, "rank").use { c ->
            c.rows {
                // Columns are looked up by name, so the table's column order need not match the
                // constructor's.
                Podcast(
                    c.getLong(c.getColumnIndexOrThrow("id")), c.text("name"), c.text("author"),
                    c.text("image_url"), c.text("description"), c.text("country_code")
                )
            }
        }

    /**
     * The regions in rank order.
     */
    fun regions(): List<Region> =
        readableDatabase.query("regions", null, null, null, null, null, "rank").use { c ->
            c.rows { Region(c.getLong(c.getColumnIndexOrThrow("id")), c.text("name")) }
        }

    /**
     * Episodes matching the selection, in rank order.
     */
    fun episodes(selection: String?, args: Array<String>?): List<PodcastEpisode> =
        readableDatabase.query("episodes", null, selection, args, null, null, "rank").use { c ->
            c.rows {
                // podcast_id is NOT NULL, so it is read with getLong directly.
                PodcastEpisode(
                    c.getLong(c.getColumnIndexOrThrow("id")), c.getLong(c.getColumnIndexOrThrow("podcast_id")),
                    c.text("title"), c.text("image_url"), c.text("stream_url"), c.text("description")
                )
            }
        }

    /**
     * Puts a new catalogue in place of the old one; each list's order is its rank.
     */
    fun replaceCatalogue(
        radios: List<Radio>, podcasts: List<Podcast>,
        regions: List<Region> = emptyList(), episodes: List<PodcastEpisode> = emptyList()
    ) {
        // The transaction helper commits when the block returns and rolls back if it throws, so a
        // failed insert leaves the old catalogue in place.
        writableDatabase.transaction {
            // user_selected is left alone, so favorites and recents outlive a catalogue swap;
            // entries whose id is gone are skipped when the lists are read.
            listOf("radios", "podcasts", "regions", "episodes").forEach { delete(it, null, null) }
            // The index becomes the rank: the first radio gets 0 and comes first from radios(). A
            // duplicate id makes insertOrThrow throw, which rolls back the whole swap.
            radios.forEachIndexed { rank, r ->
                insertOrThrow("radios", null, ContentValues().apply {
                    put("id", r.id); put("title", r.title); put("image_url", r.imageURL)
                    // A null regionId is stored as NULL, the mark of a national station.
                    put("stream_url", r.streamURL); put("subtitle", r.subtitle); put("region_id", r.regionId)
                    // Null coordinates are stored as NULL, which leaves the distance out of
                    // Radio's subtitle.
                    put("latitude", r.latitude); put("longitude", r.longitude); put("rank", rank)
                })
            }
            podcasts.forEachIndexed { rank, p ->
                insertOrThrow("podcasts", null, ContentValues().apply {
                    put("id", p.id); put("name", p.name); put("author", p.author); put("image_url", p.imageURL)
                    put("description", p.description); put("country_code", p.countryCode); put("rank", rank)
                })
            }
            // With the default empty list this table stays empty after the delete above, so a call
            // passing only radios and podcasts also clears the old regions; episodes work the same
            // way.
            regions.forEachIndexed { rank, r ->
                insertOrThrow("regions", null, ContentValues().apply { put("id", r.id); put("name", r.name); put("rank", rank) })
            }
            // Rank counts across the whole episode list, not per podcast, so episodes() filtered
            // by podcast_id keeps their order from that list.
            episodes.forEachIndexed { rank, e ->
                insertOrThrow("episodes", null, ContentValues().apply {
                    put("id", e.id); put("podcast_id", e.podcastId); put("title", e.title); put("image_url", e.imageURL)
                    put("stream_url", e.streamURL); put("description", e.description); put("rank", rank)
                })
            }
        }
    }

    /**
     * read takes no argument; it reads from the caller's cursor, which is this receiver.
     */
    private fun <T> Cursor.rows(read: () -> T): List<T> {
        // count sizes the list up front.
        val result = ArrayList<T>(count)
        // moveToNext returns false once past the last row, so an empty result gives an empty list.
        while (moveToNext()) result += read()
        return result
    }

    /**
     * Used only for NOT NULL columns; getColumnIndexOrThrow throws IllegalArgumentException for an
     * unknown column name.
     */
    private fun Cursor.text(column: String): String = getString(getColumnIndexOrThrow(column))

    /**
     * isNull is checked first because getLong gives 0 for NULL, which could not be told apart from
     * an id of 0.
     */
    private fun Cursor.long(column: String): Long? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    /**
     * Same check as above: getDouble would give 0.0 for NULL, which is a real coordinate.
     */
    private fun Cursor.real(column: String): Double? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getDouble(it) }
}
