package com.garlano.coreprovider.ads.domain

/**
 * What an ad earned, in micros of currencyCode.
 */
data class AdPaidValue(
    val valueMicros: Long,
    val currencyCode: String
)
