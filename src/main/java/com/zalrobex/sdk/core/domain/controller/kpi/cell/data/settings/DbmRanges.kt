/*
 * Holds a read-only list of dBm ranges built from the given ranges. Duplicates are dropped, and
 * padding ranges are added so values below the lowest start and above the highest end also fall in
 * a range. An empty input falls back to a single default range. Every List method delegates to the
 * padded list. The JSON form is a sorted list of boundaries: the start of each given range plus
 * the greatest end. fromJson rebuilds contiguous ranges from such a list, and the constructor then
 * pads them again.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.cell.data.settings

import com.zalrobex.weplansdk.CellDataSettingsRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Spliterator

class DbmRanges(
    private val originalRangeList: List<IntRange> = listOf()
    ): List<IntRange> {

    // Distinct ranges, extended to cover the whole Int domain below and above the given ranges
    private val ranges: List<IntRange> = originalRangeList.associateBy { it }.values.toMutableList().apply {
        if (originalRangeList.isNotEmpty()) {
            // Padding uses the minimum start and maximum end over all given ranges, whatever their
            // order. For example, -120..-100 and -99..-80 gain Int.MIN_VALUE..-121 at the front
            // and -79..Int.MAX_VALUE at the end. A start already at Int.MIN_VALUE gets no lower
            // range, and the start - 1 cannot underflow.
            originalRangeList.minOfOrNull { it.first }?.takeIf { it > Int.MIN_VALUE }?.let { startDbm ->
                add(0, IntRange(Int.MIN_VALUE, startDbm - 1))
            }
            originalRangeList.maxOfOrNull { it.last }?.takeIf { it < Int.MAX_VALUE }?.let { endDbm ->
                add(IntRange(endDbm + 1, Int.MAX_VALUE))
            }
        } else {
            // With no input ranges, the list holds only the repository's default range and gets no
            // padding.
            add(CellDataSettingsRepository.getDefault()) // Default range
        }
    }

    /**
     * Size, indices and iteration cover the padded ranges, not originalRangeList.
     */
    override val size: Int get() = ranges.size

    override fun contains(element: IntRange): Boolean = ranges.contains(element)

    override fun containsAll(elements: Collection<IntRange>): Boolean = ranges.containsAll(elements)

    override fun get(index: Int): IntRange = ranges[index]

    override fun indexOf(element: IntRange): Int = ranges.indexOf(element)

    override fun isEmpty(): Boolean = ranges.isEmpty()

    override fun iterator(): Iterator<IntRange> = ranges.iterator()

    override fun lastIndexOf(element: IntRange): Int = ranges.lastIndexOf(element)

    override fun listIterator(): ListIterator<IntRange> = ranges.listIterator()

    override fun listIterator(index: Int): ListIterator<IntRange> = ranges.listIterator(index)

    override fun subList(fromIndex: Int, toIndex: Int): List<IntRange> = ranges.subList(fromIndex, toIndex)

    override fun spliterator(): Spliterator<IntRange> = ranges.spliterator()

    override fun toString(): String = ranges.toString()

    /**
     * Only originalRangeList is written, so padding and the default range never reach JSON. For
     * example, -120..-100 and -99..-80 give [-120,-99,-80], and an empty list gives [].
     */
    fun toJson(): String {
        return originalRangeList.map { it.first }.toMutableList().apply {
            originalRangeList.maxOfOrNull { it.last }?.let {
                add(it)
            }
        }.sorted().let {
            gson.toJson(it, listType)
        }
    }
    companion object {
        private val gson: Gson = GsonBuilder().create()
        private val listType: Type = object : TypeToken<List<Int>>() {}.type
        /**
         * Each consecutive pair of boundaries forms one range. Every range ends one below the next
         * start, except the last, which includes the final boundary; [-120,-99,-80] gives
         * -120..-100 and -99..-80, which matches toJson. An empty list yields no ranges, so the
         * constructor uses the default range.
         */
        fun fromJson(rangeElements: List<Int>): DbmRanges {
            return mutableListOf<IntRange>().apply {
                (0 until  rangeElements.size -1).forEach {  index ->
                    add(IntRange(
                        start = rangeElements[index],
                        endInclusive = if (index == rangeElements.size-2) {
                            rangeElements[index + 1]
                        } else {
                            rangeElements[index  + 1] -1
                        }))
                }
                // A single boundary e splits the whole Int domain into Int.MIN_VALUE..e-1 and
                // e..Int.MAX_VALUE, skipping a side that would be empty.
                if (this.isEmpty() && rangeElements.size == 1) {
                    rangeElements.firstOrNull()?.let { singleElementRange ->
                        if (singleElementRange > Int.MIN_VALUE) {
                            add(IntRange(Int.MIN_VALUE, singleElementRange -1))
                        }
                        if (singleElementRange < Int.MAX_VALUE) {
                            add(IntRange(singleElementRange, Int.MAX_VALUE))
                        }
                    }
                }
            }.let { DbmRanges(it) }
        }

        fun fromJsonString(json: String): DbmRanges {
            // An empty string gives the default range without calling Gson.
            if (json.isEmpty()) return DbmRanges()
            // Duplicate boundaries are removed and the rest sorted before pairing, so boundaries
            // given out of order still form ascending ranges.
            return gson.fromJson<List<Int>>(json, listType)
                .associateBy { it }
                .values
                .sorted()
                .let { fromJson(it) }
        }
    }
}
