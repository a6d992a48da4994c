/*
 * Wires OkHttp clients and Retrofit services against one base URL to build the games repository.
 * provideRepository makes a base client that carries GamesApiInterceptor and builds one
 * SessionManager on an auth service that uses that client. It then wraps the manager in
 * ApiAuthenticator and attaches it to a derived client for the log service. The data source shares
 * the log service, the mapper and that same session manager, and the repository runs on
 * Dispatchers.IO. Each call builds new clients and a new session manager, while the mapper and
 * Moshi factory are created once per factory.
 */
package com.garlano.gamesapi

import android.app.Application
import androidx.annotation.VisibleForTesting
import com.garlano.gamesapi.api.GamesApi
import com.garlano.gamesapi.api.GamesApiDataSource
import com.garlano.gamesapi.api.GamesApiInterceptor
import com.garlano.gamesapi.api.auth.ApiAuthenticator
import com.garlano.gamesapi.api.session.SessionManager
import com.garlano.gamesapi.mappers.GamesApiMapper
import com.garlano.gamesapi.repository.GamesRepository2
import com.garlano.gamesapi.repository.RealGamesRepository2
import com.garlano.gamesapi.udid.DeviceIdGenerator
import com.garlano.gamesapi.udid.DeviceIdGeneratorImpl
import kotlinx.coroutines.Dispatchers
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class GamesRepositoryFactory(
    private val application: Application,
    private val applicationId: String,
    private val appVersionName: String,
    private val isDebug: Boolean = true
) {
    /**
     * The games backend; the system property games.api.endpoint points it at another server.
     */
    private val baseUrl: String = System.getProperty(API_ENDPOINT_PROPERTY, API_ENDPOINT)

    private val mapper: GamesApiMapper by lazy {
        GamesApiMapper(
            application = application, appVersionName = appVersionName,
            applicationID = applicationId, isDebug = isDebug
        )
    }

    private val moshiFactory: MoshiConverterFactory by lazy {
        MoshiConverterFactory.create()
    }

    fun provideRepository(): GamesRepository2 {
        // This client has no authenticator, so the auth service built from it bypasses
        // ApiAuthenticator; only the log service client gets one.
        val baseClient = provideClientTemplate(applicationId, false)
        // Use the same instance of SessionManager everywhere
        val sessionManager = provideSessionManager(baseClient, DeviceIdGeneratorImpl)
        val authenticator = ApiAuthenticator(sessionManager)
        val mainApiService = provideLogService(baseClient, authenticator)
        val apiDataSource = GamesApiDataSource(mainApiService, mapper, sessionManager)
        return RealGamesRepository2(apiDataSource, Dispatchers.IO)
    }

    /**
     * The id generator is a parameter, so callers can supply one other than DeviceIdGeneratorImpl.
     */
    @VisibleForTesting
    internal fun provideSessionManager(
        baseClient: OkHttpClient,
        idGenerator: DeviceIdGenerator
    ): SessionManager {
        return SessionManager(
            application, idGenerator, provideAuthService(baseClient), mapper, appVersionName
        )
    }

    @VisibleForTesting
    internal fun provideLogService(
        baseClient: OkHttpClient,
        authenticator: Authenticator
    ): GamesApi.LogService {
        // newBuilder keeps the base client's interceptor, connection pool and dispatcher and adds
        // only the authenticator, so GamesApiInterceptor applies to both services.
        val client = baseClient.newBuilder()
            .authenticator(authenticator)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(moshiFactory)
            .build()
            .create(GamesApi.LogService::class.java)
    }

    @VisibleForTesting
    internal companion object {
        private const val API_ENDPOINT = "https://games-api.example"
        private const val API_ENDPOINT_PROPERTY = "games.api.endpoint"

        @JvmStatic
        fun provideClientTemplate(applicationId: String, logging: Boolean): OkHttpClient {
            val interceptor = GamesApiInterceptor(applicationId)
            return OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build()
        }
    }

    @VisibleForTesting
    internal fun provideAuthService(baseClient: OkHttpClient): GamesApi.AuthService {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(baseClient)
            .addConverterFactory(moshiFactory)
            .build()
            .create(GamesApi.AuthService::class.java)
    }
}
