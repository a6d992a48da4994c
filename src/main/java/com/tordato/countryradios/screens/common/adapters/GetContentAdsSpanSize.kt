/*
 * Maps resources and a grid-or-list flag to a span count through a single-method function
 * interface. The two default objects each read an integer resource, one from the item span
 * resources and one from the ad span resources.
 */
package com.tordato.countryradios.screens.common.adapters

import android.content.res.Resources
import com.tordato.countryradios.R

fun interface GetContentAdsSpanSize {
    operator fun invoke(resources: Resources, isGrid: Boolean): Int

    object DefaultGetContentSpan : GetContentAdsSpanSize {
        override operator fun invoke(resources: Resources, isGrid: Boolean): Int {
            // The grid resource is used when isGrid is true, otherwise the list one.
            return resources.getInteger(if (isGrid) R.integer.v_best_span_item_grid else R.integer.v_best_span_item_list)
        }
    }

    object DefaultGetAdsSpan : GetContentAdsSpanSize {
        override operator fun invoke(resources: Resources, isGrid: Boolean): Int {
            return resources.getInteger(if (isGrid) R.integer.v_best_span_ad_grid else R.integer.v_best_span_ad_list)
        }
    }

}
