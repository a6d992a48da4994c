/*
 * Flattens an HttpLatencyReport into a HashMap from string keys to values, as the Converter
 * interface requires. Report-level fields go under fixed keys. Each entry's fields go under keys
 * that buildKey makes from the entry's zero-based position and a field suffix. A null field is
 * left out of the map instead of being stored as null.
 */
package com.welnevo;

import java.util.HashMap;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;

public final class HttpLatencyMapper implements Converter {
    @Override
    public final Object convert(Object obj) {
        // The cast throws ClassCastException for any other input type, and a null input fails on
        // the first field read.
        HttpLatencyReport input = (HttpLatencyReport) obj;
        HashMap output = new HashMap();
        Integer unreliable = input.unreliable;
        if (unreliable != null) {
            output.put("SP_LAT_UNRELIABLE", unreliable);
        }
        String events = input.events;
        if (events != null) {
            output.put("SP_LAT_EVENTS", events);
        }
        // The index advances for every entry, even one whose fields are all null, so keys keep the
        // entry's list position and the map can have gaps.
        Iterator it = input.entries.iterator();
        int idx = 0;
        while (it.hasNext()) {
            Object item = it.next();
            int nextIdx = idx + 1;
            // idx only goes negative after int overflow, and the Kotlin helper reports that by
            // throwing.
            if (idx<0) {
                CollectionsKt.throwIndexOverflow();
            }
            HttpLatencyEntry entry = (HttpLatencyEntry) item;

            String name = entry.name;
            if (name != null) {
                output.put(buildKey(idx,"_NAME"), name);
            }
            String url = entry.url;
            if (url != null) {
                output.put(buildKey(idx,"_URL"), url);
            }
            Float mean = entry.mean;
            if (mean != null) {
                output.put(buildKey(idx,"_MEAN"), mean);
            }
            Float median = entry.median;
            if (median != null) {
                output.put(buildKey(idx,"_MEDIAN"), median);
            }
            Float successRate = entry.successRate;
            if (successRate != null) {
                output.put(buildKey(idx,"_SUCC"), successRate);
            }
            Integer max = entry.max;
            if (max != null) {
                output.put(buildKey(idx,"_MAX"), max);
            }
            Integer min = entry.min;
            if (min != null) {
                output.put(buildKey(idx,"_MIN"), min);
            }
            String fullResults = entry.fullResults;
            if (fullResults != null) {
                output.put(buildKey(idx,"_FULL"), fullResults);
            }
            Integer count = entry.count;
            if (count != null) {
                output.put(buildKey(idx,"_NR"), count);
            }
            String ip = entry.ip;
            if (ip != null) {
                output.put(buildKey(idx,"_IP"), ip);
            }
            String host = entry.host;
            if (host != null) {
                output.put(buildKey(idx,"_HOST"), host);
            }
            idx = nextIdx;
        }
        return output;
    }

    /**
     * Joins prefix, number and suffix with no separator, so entry 2 with "_MEAN" gives
     * "SP_HTTP_LAT_2_MEAN".
     */
    public final String buildKey(int num,String key) {
        return "SP_HTTP_LAT_" + num + key;
    }

}
