/*
 * Wraps items as rows and, when AdManager allows native ads, inserts ad rows every frequency
 * items, starting after one row in list mode (spanCount 0) or after spanCount cells in grid mode.
 */
package com.tordato.countryradios.base.adapters.utils

import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.ad.natives.AdvancedNativeAd

fun injectAdsOnGrid(
    createAd: () -> AdvancedNativeAd,
    items: List<Any?>,
    spanCount: Int,
    spanOfAd: Int,
    frequency: Int): List<ItemNativeAdUnion>
{
    if (items.isEmpty()) return emptyList()

    val mutable = mutableListOf<ItemNativeAdUnion>().apply { items.forEach { add(ItemNativeAdUnion.Item(it)) } }

    if (!AdManager.canShowNativeAds) {
        return mutable.toList()
    }

    val isGrid = { spanCount > 0 }
    val startOffset = if (isGrid()) spanCount else 1

    // A frequency of 0 throws ArithmeticException; the loop runs insertions + 1 times, and the
    // size check stops ads past the end.
    val insertions = mutable.size / frequency

    for (i in 0..insertions)
    {
        val ad = createAd()

        // Adding i counts ads already inserted, e.g. list mode, frequency 5 and 12 items give
        // positions 1, 7 and 13.
        var position = startOffset + i * frequency + i

        if (isGrid()) {
            val cellIndex = (i * (spanOfAd - 1)) + position
            val lastColumn = cellIndex % spanCount + (spanOfAd - 1)

            // Move the ad back so that it does not overflow the end of its row
            if (lastColumn >= spanCount) {
                // E.g. span 3, ad span 2, frequency 3 and i = 1 give position 7, cell 8 and last
                // column 3, so the ad moves to 6.
                val correction = lastColumn - spanCount
                position -= correction + 1
            }
        }

        if (position > mutable.size) {
            break
        }
        mutable.add(position, ItemNativeAdUnion.NativeAd(ad))
    }
    return mutable.toList()
}

fun injectAdsOnList(
    createAd: () -> AdvancedNativeAd,
    items: List<Any?>,
    listSpan: Int,
    listFrequency: Int): List<ItemNativeAdUnion>
{
    return injectAdsOnGrid(
        createAd,
        items,
        spanCount = 0,
        spanOfAd = listSpan,
        frequency = listFrequency)
}
