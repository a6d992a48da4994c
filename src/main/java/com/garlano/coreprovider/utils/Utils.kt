/*
 * Stateless helpers that convert between dp and px using the screen density, and that read tablet
 * and orientation state from resources.
 */
package com.garlano.coreprovider.utils

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import com.garlano.coreprovider.ads.R
import kotlin.math.roundToInt

object Utils {

    /**
     * The scale is densityDpi / 160; at 480 dpi, 16 dp becomes 16 × 3 = 48 px, rounded to the
     * nearest Int.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()

    /**
     * Rounding in both directions can make a round trip drift; at 240 dpi, 1 px becomes 1 dp,
     * which becomes 2 px.
     */
    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()

    @JvmStatic
    fun isTablet(context: Context): Boolean = context.resources.getBoolean(R.bool.is_tablet)

    @JvmStatic
    fun isLandscape(context: Context) : Boolean {
        return context.resources.configuration!!.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

}
