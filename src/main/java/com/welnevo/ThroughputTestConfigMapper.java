/*
 * Converts lists of throughput test configs to and from JSON arrays, with one object per config
 * holding url, timeout, monitor rate, test size id and probability. parse and serialize are the
 * untyped JsonCodec entry points; they cast and delegate to the list methods. A JSONException
 * anywhere in a list is logged, reported and replaced by an empty result, so one bad entry
 * discards the whole list.
 */
package com.welnevo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public
final class ThroughputTestConfigMapper implements JsonCodec {

    public final ErrorReporter errorHandler;

    public
    ThroughputTestConfigMapper(ErrorReporter errorHandler) {
        this.errorHandler = errorHandler;
    }

    public final
    ArrayList<ThroughputTestConfig> parseConfigList(JSONArray jsonArray) {
        ArrayList<ThroughputTestConfig> configList;

        try {
            configList = new ArrayList<>();
            // Entries are parsed in array order. A non-object element or a missing url or
            // test_size throws, and every config parsed so far is dropped.
            for (int i = 0, size = jsonArray.length(); i < size; i += 1) {
                JSONObject configObject = jsonArray.getJSONObject(i);
                ThroughputTestConfig config = parseConfig(configObject);

                configList.add(config);
            }
        } catch (JSONException e) {
            Logger.logError("ThroughputDownloadTestConfigMapper", e);
            errorHandler.report(e);
            // The fallback is an empty list, never null.
            configList = new ArrayList<>();
        }

        return configList;
    }

    public final
    JSONArray toJsonArray(List<ThroughputTestConfig> configs) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray();

            for (ThroughputTestConfig config : configs) {
                    JSONObject configObject = toJsonObject(config);

                    jsonArray.put(configObject);
            }
        } catch (JSONException e) {
            Logger.logError("ThroughputDownloadTestConfigMapper", e);
            errorHandler.report(e);
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    public final
    JSONObject toJsonObject(ThroughputTestConfig config) throws JSONException {
        JSONObject object = new JSONObject();

        object.put("url", config.url);
        object.put("timeout_ms", Long.valueOf(config.timeoutMs));
        object.put(
                "monitor_collection_rate_ms", Long.valueOf(config.monitorCollectionRateMs));
        // Stored by id so that parseConfig can restore the size with ThroughputTestSize.fromId.
        object.put("test_size", config.testSize.getId());
        object.put("probability", Integer.valueOf(config.probability));

        return object;
    }

    public final
    ThroughputTestConfig parseConfig(JSONObject object) throws JSONException {
        // When the helper yields null, the timeout becomes 25000 ms and the monitor rate 0. For
        // example, an object with only url and test_size gives timeout 25000, rate 0 and
        // probability -1.
        Long timeoutMs = JsonParser.getLongOrNull(object, "timeout_ms");
        Long monitorCollectionRateMs = JsonParser.getLongOrNull(object, "monitor_collection_rate_ms");

        return new ThroughputTestConfig(
                object.getString("url"),
                timeoutMs == null ?
                        25000L :
                        timeoutMs.longValue(),
                monitorCollectionRateMs == null ?
                        0L :
                        monitorCollectionRateMs.longValue(),
                ThroughputTestSize.fromId(object.getInt("test_size")),
                /* probability = */
                object.optInt("probability", -1)
        );
    }

    @Override
    public final Object parse(Object json) {
        return parseConfigList((JSONArray) json);
    }

    @Override
    public final Object serialize(Object obj) {
        // Unchecked cast. An element that is not a ThroughputTestConfig fails only when the loop
        // reaches it, and that ClassCastException is not caught.
        return toJsonArray((List<ThroughputTestConfig>) obj);
    }
}
