/*
 * Converts the server-selection TestConfig to and from JSON. fromJson overlays a JSON object on
 * the current config: each latency threshold, the selection method and each server list comes from
 * the JSON when present and is otherwise copied from currentTestConfig, so a partial update keeps
 * the existing values. toJson writes every field back under the same keys. Failures in either
 * direction are logged and reported rather than thrown.
 */
package com.welnevo;

import org.json.JSONException;
import org.json.JSONObject;

public final class TestConfigMapper {

    public final ServerConfigJsonMapper serverConfigJsonMapper;

    public final ErrorReporter errorReporter;

    public TestConfigMapper(ServerConfigJsonMapper serverConfigJsonMapper, ErrorReporter errorReporter) {
        this.serverConfigJsonMapper = serverConfigJsonMapper;
        this.errorReporter = errorReporter;
    }

    public final TestConfig fromJson(JSONObject serverSelectionTestJson, TestConfig currentTestConfig) {
        // A null JSON object means no update, and the same current config object is returned.
        if (serverSelectionTestJson == null) {
            return currentTestConfig;
        }
        try {
            // For example, {"server_selection_latency_threshold_3g": 200} yields a config equal to
            // the current one except that latencyThreshold3g is 200. The server lists are read
            // with has() followed by getJSONArray, so a key that is present but not an array
            // throws a JSONException, and the whole update is discarded.
            return new TestConfig(serverSelectionTestJson.optInt("server_selection_latency_threshold", currentTestConfig.latencyThreshold), serverSelectionTestJson.optInt("server_selection_latency_threshold_2g", currentTestConfig.latencyThreshold2g), serverSelectionTestJson.optInt("server_selection_latency_threshold_2gp", currentTestConfig.latencyThreshold2gp), serverSelectionTestJson.optInt("server_selection_latency_threshold_3g", currentTestConfig.latencyThreshold3g), serverSelectionTestJson.optInt("server_selection_latency_threshold_3gp", currentTestConfig.latencyThreshold3gp), serverSelectionTestJson.optInt("server_selection_latency_threshold_4g", currentTestConfig.latencyThreshold4g), serverSelectionTestJson.optString("server_selection_method", currentTestConfig.serverSelectionMethod), serverSelectionTestJson.has("download_servers") ? this.serverConfigJsonMapper.fromJsonArray(serverSelectionTestJson.getJSONArray("download_servers")) : currentTestConfig.downloadServers, serverSelectionTestJson.has("upload_servers") ? this.serverConfigJsonMapper.fromJsonArray(serverSelectionTestJson.getJSONArray("upload_servers")) : currentTestConfig.uploadServers, serverSelectionTestJson.has("latency_servers") ? this.serverConfigJsonMapper.fromJsonArray(serverSelectionTestJson.getJSONArray("latency_servers")) : currentTestConfig.latencyServers);
        } catch (JSONException e) {
            Logger2.logError("TestConfigMapper", e);
            this.errorReporter.report(e);
            // On a JSONException every field keeps its current value, not only the field that
            // failed.
            return currentTestConfig;
        }
    }

    public final JSONObject toJson(TestConfig testConfig) {
        try {
            JSONObject json = new JSONObject();
            json.put("server_selection_latency_threshold", testConfig.latencyThreshold);
            json.put("server_selection_latency_threshold_2g", testConfig.latencyThreshold2g);
            json.put("server_selection_latency_threshold_2gp", testConfig.latencyThreshold2gp);
            json.put("server_selection_latency_threshold_3g", testConfig.latencyThreshold3g);
            json.put("server_selection_latency_threshold_3gp", testConfig.latencyThreshold3gp);
            json.put("server_selection_latency_threshold_4g", testConfig.latencyThreshold4g);
            json.put("server_selection_method", testConfig.serverSelectionMethod);
            json.put("download_servers", this.serverConfigJsonMapper.toJsonArray(testConfig.downloadServers));
            json.put("upload_servers", this.serverConfigJsonMapper.toJsonArray(testConfig.uploadServers));
            json.put("latency_servers", this.serverConfigJsonMapper.toJsonArray(testConfig.latencyServers));
            return json;
        } catch (JSONException e) {
            Logger2.logError("TestConfigMapper", e);
            // The fallback JSON object comes from JsonErrorHandler.handle, which receives the
            // ErrorReporter and the exception.
            return JsonErrorHandler.handle(this.errorReporter, e);
        }
    }
}
