/*
 * Converts network test results to and from JSON, delegating the shared fields to the JsonMapper
 * base class and each HTTP latency entry to the injected codec. The latency list is written as a
 * JSON array serialized into a string under http_head_latencies, so reading parses that string
 * again. Any exception, including checked JSON errors, is rethrown unchanged to the caller.
 */
package com.welnevo;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpLatencyResultMapper extends JsonMapper {
    public final JsonCodec mapper;

    public HttpLatencyResultMapper(JsonCodec mapper) {
        this.mapper = mapper;
    }

    @Override
    public final Object toJson(final Object result) {
        // Casts the argument, so an input of any other type fails with ClassCastException.
        return toJson((NetworkTestResult) result);
    }

    @Override
    public final Object fromJson(final Object input) {
        try {
            JSONObject json = (JSONObject) input;
            JsonMapper.ParsedFields fields = parseFields(json);

            ArrayList arrayList;
            String latenciesJson = json.optString("http_head_latencies");
            // A missing or blank key yields an empty latency list instead of an error; optString
            // returns an empty string when the key is absent.
            if (latenciesJson != null && !StringsKt.isBlank(latenciesJson)) {
                JSONArray jsonArray = new JSONArray(latenciesJson);
                arrayList = new ArrayList();
                int length = jsonArray.length();
                if (length > 0) {
                    int index = 0;
                    // Walks indices 0 to length minus 1; e.g. length 2 maps index 0, then 1, and
                    // stops when next reaches 2.
                    while (true) {
                        int next = index + 1;
                        JSONObject latencyJson = jsonArray.getJSONObject(index);
                        arrayList.add((HttpLatency) mapper.fromJson(latencyJson));
                        if (next >= length) {
                            break;
                        }
                        index = next;
                    }
                }
            } else {
                arrayList = new ArrayList();
            }

            return new NetworkTestResult(fields.id, fields.taskId, fields.taskName, fields.jobType, fields.endpoint,
                    fields.timestamp, arrayList);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final JSONObject toJson(NetworkTestResult result) {
        try {
            JSONObject json = super.toJson(result);
            JSONArray latencies = new JSONArray();
            for (HttpLatency latency : (List<HttpLatency>) result.latencies) {
                latencies.put(mapper.toJson(latency));
            }
            json.put("http_head_latencies", latencies.toString());
            return json;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
