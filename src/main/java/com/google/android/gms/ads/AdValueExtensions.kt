/*
 * Maps an AdMob paid value to AdPaidValue, keeping micros and currency.
 */
package com.google.android.gms.ads

import com.garlano.coreprovider.ads.domain.AdPaidValue

fun AdValue.toDomain(): AdPaidValue = AdPaidValue(valueMicros, currencyCode)
