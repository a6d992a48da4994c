/*
 * Keeps a device's identity and login state in the app's default shared preferences and runs a
 * two-step sign-in against the auth service. A device id is created once and stored. Registering
 * it yields an installation with a secret key and installation id, stamped with the app version
 * and time. The installation's secret and a server session id are combined into a session token.
 * authenticate runs registerDevice and then startSession under a mutex, and each step reuses its
 * stored value while it is still valid.
 */
package com.garlano.gamesapi.api.session

import android.app.Application
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.garlano.gamesapi.api.GamesApi
import com.garlano.gamesapi.api.auth.ApiAuthUtils
import com.garlano.gamesapi.mappers.GamesApiMapper
import com.garlano.gamesapi.persistence.GameDeviceInstallation
import com.garlano.gamesapi.persistence.GameSessionToken
import com.garlano.gamesapi.udid.DeviceIdGenerator
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * The installation and the session token are stored as JSON strings, and the device id as plain
 * text.
 */
private const val PREFS_KEY_DEVICE_ID = "GAME_APP_DEVICE_ID"
private const val PREFS_KEY_DEVICE_INSTALLATION = "GAME_APP_DEVICE_INSTALLATION"
private const val PREFS_KEY_SESSION_TOKEN = "GAME_APP_SESSION_TOKEN"

class SessionManager(
    application: Application,
    private val idGenerator: DeviceIdGenerator,
    private val authService: GamesApi.AuthService,
    private val mapper: GamesApiMapper,
    private val appVersion: String
) {
    private val sharedPrefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(application)
    }

    private val moshi: Moshi by lazy {
        Moshi.Builder().build()
    }

    /**
     * Serializes authenticate so that concurrent callers cannot register or start a session at the
     * same time.
     */
    private val authMutex = Mutex()

    /**
     * A new device id invalidates everything derived from the old one, so the installation and
     * token are cleared in the same edit.
     */
    private fun setDeviceId(deviceId: String) {
        sharedPrefs.edit {
            putString(PREFS_KEY_DEVICE_ID, deviceId)
            putString(PREFS_KEY_DEVICE_INSTALLATION, null)
            putString(PREFS_KEY_SESSION_TOKEN, null)
        }
    }

    /**
     * The first call generates and stores an id, which also wipes any installation and token;
     * later calls return the stored id.
     */
    fun getDeviceId(): String {
        return sharedPrefs.getString(PREFS_KEY_DEVICE_ID, null)
            ?: idGenerator.generateId()
                .also { setDeviceId(it) }
    }

    private fun setDeviceInstallation(device: GameDeviceInstallation) {
        sharedPrefs.edit {
            putString(
                PREFS_KEY_DEVICE_INSTALLATION,
                moshi.toJson(device)
            )

            // This reads the already saved preferences, not the pending edit, so it still sees the
            // previous installation.
            val oldInstallation = getDeviceInstallation()
            // The token is dropped when anything except timestampMs differs, including when no
            // installation existed before.
            if (oldInstallation.isSame(device).not()) {
                Timber.d("Old session token is no longer valid.")
                putString(PREFS_KEY_SESSION_TOKEN, null)
            }
        }
    }

    fun getDeviceInstallation(): GameDeviceInstallation? =
        sharedPrefs.getString(PREFS_KEY_DEVICE_INSTALLATION, null)
            ?.let { moshi.fromJson<GameDeviceInstallation?>(it) }

    fun getSessionToken(): GameSessionToken? =
        sharedPrefs.getString(PREFS_KEY_SESSION_TOKEN, null)
            ?.let { moshi.fromJson<GameSessionToken?>(it) }

    /**
     * Compares while ignoring timestamps by copying other's timestamp onto the receiver; a null
     * receiver gives false.
     */
    private fun GameDeviceInstallation?.isSame(other: GameDeviceInstallation): Boolean =
        this?.copy(timestampMs = other.timestampMs) == other

    private fun setSessionToken(token: GameSessionToken) {
        sharedPrefs.edit {
            putString(PREFS_KEY_SESSION_TOKEN, moshi.toJson(token))
        }
    }

    /**
     * Returns failure carrying the first exception thrown by registration or session start.
     */
    suspend fun authenticate(
        forceStartSession: Boolean = false
    ): Result<Unit> {
        // Read before waiting on the lock, so a different token seen inside means another caller
        // authenticated in the meantime.
        val lastToken = getSessionToken()

        authMutex.withLock {
            // Errors in this shortcut check are swallowed, and execution falls through to the full
            // path.
            runCatching {
                getSessionToken().let {
                    // Check if session changed
                    if (lastToken?.token != it?.token) {
                        val deviceInstallation = getDeviceInstallation()
                        // Because of the != false checks, a null installation or null token counts
                        // as needing work. Example: if another caller stored a fresh token and an
                        // installation for this appVersion, both checks give false and the call
                        // returns at once.
                        val requiresUpdate =
                            deviceInstallation?.needsUpdate(appVersion) != false || it?.needsRefresh() != false
                        if (requiresUpdate.not() && it != null)
                            return@authenticate Result.success(Unit)
                    }
                }
            }

            val result = runCatching {
                // Register device
                registerDevice()
            }

            // exceptionOrNull is non-null whenever isFailure is true, so the !! cannot throw.
            if (result.isFailure) return Result.failure(result.exceptionOrNull()!!)

            // Start session
            val tokenResult = runCatching {
                startSession(forceStartSession)
            }

            if (tokenResult.isFailure) return Result.failure(tokenResult.exceptionOrNull()!!)

            return Result.success(Unit)
        }
    }

    private suspend fun registerDevice(): GameDeviceInstallation {
        // A read or parse error here is swallowed and leads to registering again.
        runCatching {
            val installation = getDeviceInstallation()
            if (installation != null && !installation.needsUpdate(appVersion)) {
                return installation
            }
        }

        val device = getDeviceId()
        val body = mapper.registerDeviceBody(device)
        val response = authService.registerDevice(body)

        // A response missing secretKey or installationId throws here, and authenticate turns that
        // into a failure.
        val deviceInstallation = GameDeviceInstallation(
            timestampMs = System.currentTimeMillis(),
            appVersion = appVersion,
            secretKey = response.secretKey!!,
            installationId = response.installationId!!
        )
        // Saving a changed installation clears the stored session token, so startSession will
        // request a new one.
        setDeviceInstallation(deviceInstallation)

        return deviceInstallation
    }

    private suspend fun startSession(
        forceStartSession: Boolean
    ): GameSessionToken {
        // When forced, a stored token is ignored even if it is still fresh.
        if (forceStartSession.not()) {
            runCatching {
                val storedSession = getSessionToken()

                if (storedSession?.needsRefresh() == false)
                    return@startSession storedSession
            }
        }

        // Relies on registerDevice having stored an installation first; without one, this throws.
        val deviceInstallation = getDeviceInstallation()!!

        // Compute token
        val deviceToken = ApiAuthUtils.computeDeviceToken(
            secretKey = deviceInstallation.secretKey,
            installationId = deviceInstallation.installationId
        )

        // Start session
        val startSessionBody = mapper.startSessionBody()
        val startSessionResponse = authService.startSession(
            deviceToken = deviceToken,
            body = startSessionBody
        )

        // Compute token
        val sessionToken = ApiAuthUtils.computeSessionToken(
            secretKey = deviceInstallation.secretKey,
            installationId = deviceInstallation.installationId,
            sessionId = startSessionResponse.sessionId!!
        )

        // Stored so that later calls can reuse it without making a request.
        val newSession = GameSessionToken(
            timestampMs = System.currentTimeMillis(),
            token = sessionToken
        )
        setSessionToken(newSession)
        return newSession
    }

    /**
     * The adapter is looked up by the reified type T, so nullable and generic types keep their
     * full type; adapter<T>() needs the ExperimentalStdlibApi opt-in.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private inline fun <reified T> Moshi.toJson(any: T): String = this.adapter<T>().toJson(any)

    /**
     * Returns null when the JSON is a literal null; malformed JSON makes fromJson throw.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private inline fun <reified T> Moshi.fromJson(json: String): T? =
        this.adapter<T>().fromJson(json)
}
