package com.garlano.coreprovider.ads.networks.applovin

import android.os.Bundle
import com.google.android.gms.ads.AdRequest

object AppLovinInitializer {
    private const val ADAPTER_CLASS = "com.applovin.mediation.ApplovinAdapter"

    /**
     * Asks AppLovin, when it mediates the request, to play its ads muted. Without its adapter in
     * the app there is nothing to ask.
     */
    fun muteAudio(builder: AdRequest.Builder) {
        // Looked up by name so the adapter stays optional; when it is absent the builder is left
        // unchanged.
        val adapter = runCatching { Class.forName(ADAPTER_CLASS) }.getOrNull() ?: return
        builder.addNetworkExtrasBundle(adapter, Bundle().apply { putBoolean("mute_audio", true) })
    }
}
