/*
 * Holds a device installation record with its creation time and app version. needsUpdate is true
 * whenever the stored version differs from the one passed in.
 */
package com.garlano.gamesapi.persistence

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GameDeviceInstallation(
    @Json(name = "timestampMs")
    val timestampMs: Long,

    @Json(name = "appVersion")
    val appVersion: String,

    @Json(name = "installationId")
    val installationId: String,

    @Json(name = "secretKey")
    val secretKey: String,
){

    fun needsUpdate(appVersion: String) = this.appVersion != appVersion

}
