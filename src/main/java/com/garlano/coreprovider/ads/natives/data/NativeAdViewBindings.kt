package com.garlano.coreprovider.ads.natives.data

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * The parts of an inflated native ad layout; only the headline is required.
 */
class NativeAdViewBindings(
    val root: View,
    val iconFrame: View?,
    val iconView: ImageView?,
    val mediaViewContainer: ViewGroup?,
    val headlineView: TextView,
    val callToActionView: View?,
    val priceView: TextView?
)
