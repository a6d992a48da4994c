/*
 * Holds the state for selecting samples. This is a capacity, a fixed array of five Sample buckets,
 * a growable item list, counters, and a lastIndex that starts at -1. It also provides comparators
 * that order samples by id or by weight.
 */
package com.welnevo;

import java.util.ArrayList;
import java.util.Comparator;

public final
class TopKSelector {

    // Orders samples by id.
    public static final Comparator ORDER_BY_ID = (Comparator<Sample>) (a, b) -> a.id - b.id;

    /**
     * Float.compare orders -0.0 before 0.0 and places NaN after every other weight.
     */
    public static final Comparator ORDER_BY_WEIGHT = (Comparator<Sample>) (a, b) -> Float.compare(a.weight, b.weight);

    public int nextId;

    public int total;

    public int spareCount;

    public final Sample[] buckets;

    public final ArrayList items;

    public final int capacity;

    public int lastIndex;

    public
    TopKSelector (int capacity) {

        this.capacity = capacity;
        this.buckets = new Sample[5];
        this.items = new ArrayList<>();
        this.lastIndex = -1;
    }

    public static final class Sample {

        public int id;

        public int count;

        public float weight;
    }

}
