/*
 * A response with two mutable, nullable fields that stay null when their JSON keys are absent.
 */
package com.garlano.gamesapi.api.model.auth

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class RegisterDeviceResponse {
    @Json(name = "InstallationID") var installationId: String? = null

    @Json(name = "SecretKey") var secretKey: String? = null
}
