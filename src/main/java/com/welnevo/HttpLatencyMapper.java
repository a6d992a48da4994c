package com.welnevo;

import java.util.HashMap;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;

/**
 * Flattens an HTTP latency report into a flat map, leaving out every null field, so consumers must
 * treat an absent key as no value.
 */
public final class HttpLatencyMapper implements Converter {
    @Override
    public final Object convert(Object obj) {
        HttpLatencyReport input = (HttpLatencyReport) obj;
        HashMap output = new HashMap();
        String key1 = "SP_LAT_UNRELIABLE";
        Integer value1 = input.unreliable;
        if (value1 != null) {
            output.put(key1, value1);
        }
        String key2 = "SP_LAT_EVENTS";
        String value2 = input.events;
        if (value2 != null) {
            output.put(key2, value2);
        }
        Iterator it = input.entries.iterator();
        int idx = 0;
        while (it.hasNext()) {
            Object obj2 = it.next();
            int i = idx + 1;
            // Guards against the index wrapping past Integer.MAX_VALUE entries, as Kotlin's
            // indexed iteration does.
            if (idx<0) {
                CollectionsKt.throwIndexOverflow();
            }
            HttpLatencyEntry input2 = (HttpLatencyEntry) obj2;

            // Keys carry the zero-based entry index, so the first entry's name is stored under
            // "SP_HTTP_LAT_0_NAME".
            String key3 = buildKey(idx,"_NAME");
            String value3 = input2.name;
            if (value3 != null) {
                output.put(key3, value3);
            }
            String key4 = buildKey(idx,"_URL");
            String value4 = input2.url;
            if (value4 != null) {
                output.put(key4, value4);
            }
            String key5 = buildKey(idx,"_MEAN");
            Float value5 = input2.mean;
            if (value5 != null) {
                output.put(key5, value5);
            }
            String key6 = buildKey(idx,"_MEDIAN");
            Float value6 = input2.median;
            if (value6 != null) {
                output.put(key6, value6);
            }
            String key7 = buildKey(idx,"_SUCC");
            Float value7 = input2.successRate;
            if (value7 != null) {
                output.put(key7, value7);
            }
            String key8 = buildKey(idx,"_MAX");
            Integer value8 = input2.max;
            if (value8 != null) {
                output.put(key8, value8);
            }
            String key9 = buildKey(idx,"_MIN");
            Integer value9 = input2.min;
            if (value9 != null) {
                output.put(key9, value9);
            }
            String key10 = buildKey(idx,"_FULL");
            String value10 = input2.fullResults;
            if (value10 != null) {
                output.put(key10, value10);
            }
            String key11 = buildKey(idx,"_NR");
            Integer value11 = input2.count;
            if (value11 != null) {
                output.put(key11, value11);
            }
            String key12 = buildKey(idx,"_IP");
            String value12 = input2.ip;
            if (value12 != null) {
                output.put(key12, value12);
            }
            String key13 = buildKey(idx,"_HOST");
            String value13 = input2.host;
            if (value13 != null) {
                output.put(key13, value13);
            }
            idx = i;
        }
        return output;
    }

    /**
     * The suffix is expected to start with an underscore; e.g. 2 and "_URL" give
     * "SP_HTTP_LAT_2_URL".
     */
    public final String buildKey(int num,String key) {
        return "SP_HTTP_LAT_" + num + key;
    }

}
