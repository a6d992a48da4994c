/*
 * Runs APISyncService the way MainActivity starts it, with a MockWebServer as the catalogue
 * endpoint, and checks what the service writes. sync records the start intent, builds the service
 * from it with Robolectric, and polls until the service stops itself. Afterwards, the database is
 * read back through Radio.get, PodcastsRepository, CountryContentRepository and
 * AppContentRepository.search. A failed response comes first and must leave no data behind; then a
 * JSON catalogue is served.
 */
package com.garlano.ituner.data

import android.content.Intent
import androidx.core.content.ContextCompat
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.Region
import com.tordato.countryradios.CountryRadiosApplication
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The catalogue sync, started as MainActivity starts it, against a local API.
 */
@RunWith(RobolectricTestRunner::class)
class APISyncServiceTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own started server, which
     * stop shuts down.
     */
    private val api = MockWebServer().apply { start() }

    @After
    fun stop() = api.shutdown()

    /**
     * Starts the service as MainActivity does and waits until it stops itself.
     */
    private fun sync() {
        val app = CountryRadiosApplication.instance
        System.setProperty("catalogue.api.endpoint", api.url("/").toString())
        // Under Robolectric, this call only records the intent. The service is built from that
        // recorded intent and then runs onStartCommand.
        ContextCompat.startForegroundService(app, Intent(app, APISyncService::class.java))
        val service = Robolectric.buildService(APISyncService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // The loop polls every 50 ms for up to 10 seconds. The assert that follows turns a timeout
        // into a failure.
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Each sync fetches /catalogue.json exactly once.
        assertEquals("/catalogue.json", api.takeRequest().path)
    }

    @Test
    fun writesTheCatalogueAndStops() {
        api.enqueue(MockResponse().setResponseCode(500))
        sync()
        // After the 500 response, no station exists.
        assertNull(Radio.get(1))

        api.enqueue(MockResponse().setBody(
            """{"stations": [{"id": 1, "name": "Radio A", "image_url": "http://img/1", "stream_url": "http://s/1",
              "subtitle": "98.5 FM", "region_id": 3, "latitude": -23.5, "longitude": -46.6},
              {"id": 2, "name": "Radio B", "stream_url": "http://s/2", "region_id": 4},
              {"id": 3, "name": "Radio C", "stream_url": "http://s/3"}],
            "regions": [{"id": 4, "name": "South"}, {"id": 3, "name": "North"}],
            "podcasts": [{"id": 7, "name": "Pod", "author": "Ann", "description": "About", "country_code": "BR",
              "episodes": [{"id": 70, "title": "One", "stream_url": "http://e/70", "description": "First"}]}]}"""
        ))
        sync()
        // Every field given is kept as it was in the JSON.
        assertEquals(Radio(1, "Radio A", "http://img/1", "http://s/1", "98.5 FM", 3, -23.5, -46.6), Radio.get(1))
        // A missing image or subtitle becomes an empty string, and a missing place gives null
        // coordinates.
        assertEquals(Radio(2, "Radio B", "", "http://s/2", "", 4, null, null), Radio.get(2))
        assertEquals(listOf("Pod"), PodcastsRepository.getPodcasts("BR").map { it.name })
        // The episode has no image, so that field is empty.
        assertEquals(listOf(PodcastEpisode(70, 7, "One", "", "http://e/70", "First")), PodcastsRepository.getEpisodes(7))

        val country = CountryContentRepository(GetLastLocationAny)
        // Regions keep the order of the JSON, South (4) before North (3), and are not sorted by
        // id.
        assertEquals(listOf(Region(4, "South"), Region(3, "North")), country.getRegions())
        assertEquals(listOf(2L), country.getStationsFromRegion(4, -1).map { it.id })
        // Radio C has no region_id, so it is listed as a national station.
        assertEquals(listOf(3L), country.getNationalStations(-1).map { it.id })
        val content = AppContentRepository(country, CountryRadiosApplication.instance.createUserContent())
        // "O" finds every title containing an o, regardless of case, with the stations first and
        // then the podcast.
        assertEquals(listOf("Radio A", "Radio B", "Radio C", "Pod"), content.search("O").map { it.title })
        assertEquals(listOf("Radio B"), content.search("o b").map { it.title })
        // An empty query returns nothing rather than the whole catalogue.
        assertEquals(emptyList<Any>(), content.search(""))
    }
}
