/*
 * Converts CrossTaskDelayConfig to and from JSON under the keys delay_in_ms, triggers and group.
 * In both directions an exception is logged and reported to the ErrorReporter rather than thrown,
 * and a fallback is returned instead: a default config when reading, or an empty JSONObject when
 * writing.
 */
package com.welnevo;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CrossTaskDelayConfigMapper {

    public final ErrorReporter errorReporter;

    public CrossTaskDelayConfigMapper(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    public final CrossTaskDelayConfig fromJson(JSONObject json) {
        try {
            // delay_in_ms is required: getLong throws if the key is missing or not numeric, and
            // control then goes to the catch.
            long delay = json.getLong("delay_in_ms");
            JSONArray triggersJson = json.optJSONArray("triggers");
            // A missing triggers array becomes an empty list rather than null.
            List triggers = triggersJson == null ? null : JsonParser.fromJsonArray(triggersJson);
            if (triggers == null) {
                triggers = CollectionsKt.emptyList();
            }
            // A missing group yields an empty string.
            String group = json.optString("group");
            if (group == null) {
                group = "";
            }
            return new CrossTaskDelayConfig(delay, triggers, group);
        } catch (Exception e) {
            Logger2.logError("CrossTaskDelayConfigJsonMapper", e);
            this.errorReporter.report(e);
            // Any failure, including a missing delay, still produces a new config object, so
            // callers never receive null.
            return new CrossTaskDelayConfig(0, null, null, 7, null);
        }
    }

    public final JSONObject toJson(CrossTaskDelayConfig config) {
        try {
            JSONObject json = new JSONObject();
            json.put("delay_in_ms", config.delayInMs);
            json.put("triggers", JsonParser.toJsonArray(config.triggers));
            json.put("group", config.group);
            return json;
        } catch (Exception e) {
            Logger2.logError("CrossTaskDelayConfigJsonMapper", e);
            this.errorReporter.report(e);
            return new JSONObject();
        }
    }
}
