package com.garlano.coreprovider.ads.appharbr

/**
 * @param interstitialSecondsLimit null or not positive keeps AppHarbr's own limit
 */
data class AppHarbrParams(
    val muteSound: Boolean,
    val interstitialSecondsLimit: Int?
)
