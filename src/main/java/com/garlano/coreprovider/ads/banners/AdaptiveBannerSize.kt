package com.garlano.coreprovider.ads.banners

import android.app.Activity
import com.google.android.gms.ads.AdSize

/**
 * The banner size for the full width of the screen in its current orientation.
 */
fun getAdaptiveBannerSize(activity: Activity): AdSize {
    val metrics = activity.resources.displayMetrics
    // Pixels to dp, truncated: 1080 px at density 2.625 gives 411 dp.
    val widthDp = (metrics.widthPixels / metrics.density).toInt()
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp)
}
