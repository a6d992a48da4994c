package com.garlano.coreprovider.ads.natives.admob

import com.google.android.gms.ads.nativead.NativeAd

/**
 * An icon that can be shown: one with a drawable or an address.
 */
internal fun NativeAd.hasIcon(): Boolean = icon?.let { it.drawable != null || it.uri != null } == true

/**
 * Ads with media content (an image or a video) show it in a MediaView.
 */
internal fun NativeAd.needsMediaView(): Boolean = mediaContent != null
