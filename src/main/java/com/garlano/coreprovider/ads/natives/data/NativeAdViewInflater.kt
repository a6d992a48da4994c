/*
 * Turns one layout resource and a set of view ids into NativeAdViewBindings. inflate builds the
 * view tree, attaches it to the parent if asked, and looks up each part under its id.
 */
package com.garlano.coreprovider.ads.natives.data

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/**
 * Inflates a native ad layout and finds its parts by the ids given.
 */
class NativeAdViewInflater(
    @LayoutRes private val layoutRes: Int,
    @IdRes private val iconFrameId: Int,
    @IdRes private val iconViewId: Int,
    @IdRes private val mediaViewContainerId: Int,
    @IdRes private val headlineId: Int,
    @IdRes private val callToActionId: Int,
    @IdRes private val priceId: Int
) {
    fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): NativeAdViewBindings {
        // Inflating with attachToParent false returns the layout's own root rather than the
        // parent, while the parent still supplies the layout params.
        val root = inflater.inflate(layoutRes, parent, false)
        // Adding by hand keeps root as the returned view; with a null parent nothing is attached.
        if (attachToParent) parent?.addView(root)
        // findViewById gives null for an id the layout lacks, which the nullable parts accept;
        // headlineView is not nullable, so the layout must contain headlineId.
        return NativeAdViewBindings(
            root = root,
            iconFrame = root.findViewById(iconFrameId),
            iconView = root.findViewById(iconViewId),
            mediaViewContainer = root.findViewById(mediaViewContainerId),
            headlineView = root.findViewById(headlineId),
            callToActionView = root.findViewById(callToActionId),
            priceView = root.findViewById(priceId)
        )
    }
}
