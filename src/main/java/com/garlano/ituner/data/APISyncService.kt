/*
 * Runs the sync on its own thread while the service is in the foreground: onStartCommand posts the
 * notification, sync downloads and parses the JSON, and replaceCatalogue hands all four lists to
 * the database in one call. An exception is logged and the service still stops for its startId.
 * Episodes come from each podcast's episodes array and take that podcast's id.
 */
package com.garlano.ituner.data

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.Region
import com.tordato.countryradios.R
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import kotlin.concurrent.thread

/**
 * Brings the catalogue up to date. MainActivity starts it as a foreground service; it fetches
 * <endpoint>/catalogue.json (system property catalogue.api.endpoint), puts its stations, regions,
 * podcasts and episodes in place of the database's and stops. The format is in the README.
 */
class APISyncService : Service() {

    /**
     * Not bindable; it is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Goes foreground before the work starts, since a service started as a foreground service
        // must call startForeground soon after it starts.
        startForeground()
        // The network call is blocking, so it runs off the main thread that onStartCommand is
        // called on.
        thread(name = "APISyncService") {
            try {
                sync()
            } catch (e: Exception) {
                // Any Exception from the download, parsing or storing is logged, not rethrown.
                Timber.e(e, "Catalogue sync failed")
            }
            // stopSelf(startId) stops only if no later start has come in, so a sync requested
            // meanwhile keeps the service running.
            stopSelf(startId)
        }
        // If the process is killed the service is not recreated until something starts it again.
        return START_NOT_STICKY
    }

    private fun startForeground() {
        val manager = NotificationManagerCompat.from(this)
        // Creating a channel that already exists does not duplicate it, so this runs on each
        // start; IMPORTANCE_LOW keeps it silent.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.api_sync_channel)).build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.api_sync_title))
            .build()
        // The form with a service type exists from Android Q (API 29); older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun sync() {
        // The system property overrides the default endpoint; trailing slashes are trimmed, so an
        // endpoint ending in one or two slashes still gives a single slash before catalogue.json.
        val url = System.getProperty(ENDPOINT_PROPERTY, ENDPOINT).trimEnd('/') + "/catalogue.json"
        // use closes the response once read; a non-successful code throws IllegalStateException
        // with the code and URL, and the body is read whole into memory.
        val body = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code} from $url" }
            response.body!!.string()
        }
        val catalogue = JSONObject(body)
        // stations and podcasts are required arrays and getJSONArray throws when either is
        // missing; per station id, name and stream_url are required, optString gives an empty
        // string for a missing key, and region_id, latitude and longitude become null.
        val radios = catalogue.getJSONArray("stations").objects().map {
            Radio(
                it.getLong("id"), it.getString("name"), it.optString("image_url"), it.getString("stream_url"),
                it.optString("subtitle"), it.optNullableLong("region_id"),
                it.optNullableDouble("latitude"), it.optNullableDouble("longitude")
            )
        }
        // regions is optional; a missing array gives an empty list.
        val regions = catalogue.optJSONArray("regions")?.objects().orEmpty().map { Region(it.getLong("id"), it.getString("name")) }
        // Parsed once and used for both the podcasts and their episodes.
        val podcastObjects = catalogue.getJSONArray("podcasts").objects()
        val podcasts = podcastObjects.map {
            Podcast(
                it.getLong("id"), it.getString("name"), it.optString("author"), it.optString("image_url"),
                it.optString("description"), it.getString("country_code")
            )
        }
        // Each episode takes the id of the podcast it is nested in; a podcast without an episodes
        // array adds none.
        val episodes = podcastObjects.flatMap { podcast ->
            podcast.optJSONArray("episodes")?.objects().orEmpty().map {
                PodcastEpisode(
                    it.getLong("id"), podcast.getLong("id"), it.getString("title"), it.optString("image_url"),
                    it.getString("stream_url"), it.optString("description")
                )
            }
        }
        // Called only after the whole file has parsed, so a parse error throws before anything is
        // passed to the database.
        MyApplication.instance.daoSession.replaceCatalogue(radios, podcasts, regions, episodes)
    }

    /**
     * Reads each index in order; getJSONObject throws if an element is not an object.
     */
    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

    /**
     * isNull is true both for a missing key and for JSON null, so either gives null.
     */
    private fun JSONObject.optNullableLong(name: String): Long? = if (isNull(name)) null else getLong(name)

    private fun JSONObject.optNullableDouble(name: String): Double? = if (isNull(name)) null else getDouble(name)

    private companion object {
        // Used when the catalogue.api.endpoint system property is unset.
        const val ENDPOINT = "https://api.example"
        const val ENDPOINT_PROPERTY = "catalogue.api.endpoint"
        const val CHANNEL = "CID_SYNC"
        const val NOTIFICATION_ID = 1120
    }
}
