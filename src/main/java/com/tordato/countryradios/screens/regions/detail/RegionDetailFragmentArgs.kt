/*
 * Holds the two navigation arguments for the region detail screen and rebuilds them from a Bundle,
 * throwing IllegalArgumentException when either key is absent or the name is null.
 */
package com.tordato.countryradios.screens.regions.detail

import android.os.Bundle

data class RegionDetailFragmentArgs(
    val argRegionId: Long,
    val argRegionName: String
) {

    companion object {
        fun fromBundle(bundle: Bundle): RegionDetailFragmentArgs {
            // The Bundle's class loader is set to this class's own loader before any value is read
            // from it.
            bundle.classLoader = RegionDetailFragmentArgs::class.java.classLoader
            return RegionDetailFragmentArgs(
                bundle.run {
                    if (!containsKey("argRegionId")) {
                        throw IllegalArgumentException("Required argument \"argRegionId\" is missing and does not have an android:defaultValue")
                    }
                    // A present key always yields a Long here, so only the string argument needs a
                    // null check.
                    this.getLong("argRegionId")
                },
                bundle.run {
                    if (!containsKey("argRegionName")) {
                        throw IllegalArgumentException("Required argument \"argRegionName\" is missing and does not have an android:defaultValue")
                    }
                    this.getString("argRegionName")
                        ?: throw IllegalArgumentException("Argument \"argRegionName\" is marked as non-null but was passed a null value.")
                }
            )
        }
    }

}
