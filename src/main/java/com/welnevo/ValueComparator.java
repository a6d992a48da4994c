/*
 * Orders JobResult objects by getValue() using Kotlin's compareValues, which sorts null values
 * before non-null ones.
 */
package com.welnevo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ValueComparator implements Comparator {
    @Override
    public final
    int compare(Object o1, Object o2) {
        return ComparisonsKt.compareValues(((JobResult) o1).getValue(), ((JobResult) o2).getValue());
    }
}
