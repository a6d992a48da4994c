package com.garlano.coreprovider.ads.domain

/**
 * One network's ad unit, known in the networks order by its nickname.
 */
data class SimpleAdsConfiguration(
    val adUnitId: String,
    val nickname: String
)
