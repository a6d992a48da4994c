package com.welnevo

/**
 * Configuration values for requests to YouTube's InnerTube API.
 *
 * @property url InnerTube API URL
 * @property key InnerTube API key
 * @property clientName Client name
 * @property clientVersion Client version
 * @property userAgent User agent
 */
data class InnerTubeConfig(
    val url: String,
    val key: String,
    val clientName: String,
    val clientVersion: String,
    val userAgent: String
)
