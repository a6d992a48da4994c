/*
 * Writes the boolean consent under Unity Ads' "gdpr.consent" metadata key and commits it to the
 * SDK.
 */
package com.garlano.coreprovider.ads.networks.unityads

import android.content.Context
import com.unity3d.ads.metadata.MetaData

object UnityAdsGdprManager {
    @JvmStatic
    fun changeConsent(context: Context, consent: Boolean) {
        val gdprMetaData = MetaData(context)
        gdprMetaData.set("gdpr.consent", consent)
        gdprMetaData.commit()
    }
}
