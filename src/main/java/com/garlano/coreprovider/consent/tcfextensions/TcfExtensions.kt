/*
 * Parses a Google Additional Consent string into a reader for its version, and falls back to a
 * no-op reader when parsing fails.
 */
package com.garlano.coreprovider.consent.tcfextensions

import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsent
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsentNoop
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsentV1
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsentV2
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

object TcfExtensions {

  fun decodeGoogleAdditionalConsent(value: String): TcfGoogleAdditionalConsent {
    // Any failure is logged, reported to Crashlytics and replaced by
    // TcfGoogleAdditionalConsentNoop, whether it is a missing '~' segment (index out of bounds), a
    // decode error or an unknown version.
    return runCatching {
      val parts = value.split('~')
      val version = parts[0]
      // The first '~' segment picks the version. For example "2~1.35~dv.9" gives V2 with consented
      // "1.35" and disclosed "dv.9", while version 1 reads only the second segment.
      return when (version) {
        "1" -> TcfGoogleAdditionalConsentV1.decode(parts[1])
        "2" -> TcfGoogleAdditionalConsentV2.decode(parts[1], parts[2])
        else -> throw RuntimeException("Unrecognized version $version for Google Additional Consent Mode")
      }
    }.onFailure {
      Timber.d(it, "Error parsing Additional Consent data")
      FirebaseCrashlytics.getInstance().recordException(it)
    }.getOrDefault(TcfGoogleAdditionalConsentNoop)
  }
}
