/*
 * Receives what an ad earned, with its type, each time an ad reports a paid event.
 */
package com.garlano.coreprovider.ads.listeners

import com.garlano.coreprovider.ads.domain.AdPaidValue
import com.garlano.coreprovider.ads.domain.PaidAdType

fun interface AdsPaidEventListener {
    fun onPaidEvent(adType: PaidAdType, adValue: AdPaidValue)
}
