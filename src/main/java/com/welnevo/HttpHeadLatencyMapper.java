/*
 * Flattens a NetworkTestResult's latencies into a map with one HTTP_HEAD_LATENCY entry: a JSON
 * array string holding each HttpLatency's toJson output in list order.
 */
package com.welnevo;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

public final class HttpHeadLatencyMapper implements Converter {
    @Override
    public final Object serialize(Object obj) {
        NetworkTestResult result = (NetworkTestResult) obj;
        HashMap hashMap = new HashMap();
        JSONArray jsonArray = new JSONArray();
        Iterator iterator = result.latencies.iterator();
        while (iterator.hasNext()) {
            jsonArray.put(((HttpLatency) iterator.next()).toJson());
        }
        String json = jsonArray.toString();
        // An empty latency list still serializes to "[]", so the key is present.
        if (json != null) {
            hashMap.put("HTTP_HEAD_LATENCY", json);
        }
        return hashMap;
    }
}
