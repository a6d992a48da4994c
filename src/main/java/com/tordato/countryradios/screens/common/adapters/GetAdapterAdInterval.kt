/*
 * Returns an integer from resources through a single-method function interface; Default reads
 * R.integer.v_best_span_ad_interval, and callers may supply another implementation.
 */
package com.tordato.countryradios.screens.common.adapters

import android.content.res.Resources
import com.tordato.countryradios.R

fun interface GetAdapterAdInterval {
    operator fun invoke(resources: Resources): Int

    object Default : GetAdapterAdInterval {
        override operator fun invoke(resources: Resources): Int {
            return resources.getInteger(R.integer.v_best_span_ad_interval)
        }
    }
}
