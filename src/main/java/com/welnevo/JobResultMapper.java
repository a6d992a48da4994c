/*
 * Converts a LatencyResult to a JSONObject under fixed JOB_RESULT_* keys and back again. toJson
 * writes only the fields that are non-null, so absent keys stand for null fields. fromJson reads
 * the same keys through JsonParser getters and passes them to the LatencyResult constructor. The
 * two methods must use identical key strings for a round trip to keep every field.
 */
package com.welnevo;

import org.json.JSONObject;

public final class JobResultMapper implements JsonCodec {
    @Override
    public final Object toJson(Object obj) {
        try {
            // Throws ClassCastException when obj is not a LatencyResult.
            LatencyResult result = (LatencyResult) obj;
            JSONObject jsonObject = new JSONObject();
            String analyticsName = result.analyticsName;
            if (analyticsName != null) {
                jsonObject.put("JOB_RESULT_ENDPOINT_NAME", analyticsName);
            }
            String analyticsEndpoint = result.analyticsEndpoint;
            if (analyticsEndpoint != null) {
                jsonObject.put("JOB_RESULT_ENDPOINT_URL", analyticsEndpoint);
            }
            String analyticsHostname = result.analyticsHostname;
            if (analyticsHostname != null) {
                jsonObject.put("JOB_RESULT_HOSTNAME", analyticsHostname);
            }
            Float analyticsMeanDelay = result.analyticsMeanDelay;
            if (analyticsMeanDelay != null) {
                jsonObject.put("JOB_RESULT_MEAN", analyticsMeanDelay);
            }
            Float analyticsMedianDelay = result.analyticsMedianDelay;
            if (analyticsMedianDelay != null) {
                jsonObject.put("JOB_RESULT_MEDIAN", analyticsMedianDelay);
            }
            Integer analyticsMinDelay = result.analyticsMinDelay;
            if (analyticsMinDelay != null) {
                jsonObject.put("JOB_RESULT_MIN", analyticsMinDelay);
            }
            Integer analyticsMaxDelay = result.analyticsMaxDelay;
            if (analyticsMaxDelay != null) {
                jsonObject.put("JOB_RESULT_MAX", analyticsMaxDelay);
            }
            Integer analyticsResultsNr = result.analyticsResultsNr;
            if (analyticsResultsNr != null) {
                jsonObject.put("JOB_RESULT_NR", analyticsResultsNr);
            }
            String analyticsFullResults = result.analyticsFullResults;
            if (analyticsFullResults != null) {
                jsonObject.put("JOB_RESULT_FULL", analyticsFullResults);
            }
            String analyticsRemoteIp = result.analyticsRemoteIp;
            if (analyticsRemoteIp != null) {
                jsonObject.put("JOB_RESULT_IP", analyticsRemoteIp);
            }
            Float analyticsSuccessPercentage = result.analyticsSuccessPercentage;
            if (analyticsSuccessPercentage != null) {
                jsonObject.put("JOB_RESULT_SUCCESS", analyticsSuccessPercentage);
            }
            String analyticsIndividualResultsJson = result.analyticsIndividualResultsJson;
            if (analyticsIndividualResultsJson != null) {
                jsonObject.put("JOB_RESULT_RESULTS", analyticsIndividualResultsJson);
            }
            return jsonObject;
        } catch (Throwable thrown) {
            // JSONObject.put can throw the checked JSONException, for example on a NaN or infinite
            // Float. sneakyThrow rethrows it unwrapped, and the throw keyword satisfies the
            // compiler even though sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Object fromJson(Object json) {
        // Throws ClassCastException when json is not a JSONObject.
        JSONObject jsonObject = (JSONObject) json;
        // The arguments follow the constructor's order: name, URL, hostname, mean, median, min,
        // max, count, full results, IP, success percentage, individual results. Swapping two of
        // the same type would compile but mix up fields.
        return new LatencyResult(JsonParser.getStringOrNull(jsonObject, "JOB_RESULT_ENDPOINT_NAME"), JsonParser.getStringOrNull(jsonObject, "JOB_RESULT_ENDPOINT_URL"), JsonParser.getStringOrNull(jsonObject, "JOB_RESULT_HOSTNAME"), JsonParser.getFloatOrNull(jsonObject, "JOB_RESULT_MEAN"), JsonParser.getFloatOrNull(jsonObject, "JOB_RESULT_MEDIAN"), JsonParser.getIntegerOrNull(jsonObject, "JOB_RESULT_MIN"), JsonParser.getIntegerOrNull(jsonObject, "JOB_RESULT_MAX"), JsonParser.getIntegerOrNull(jsonObject, "JOB_RESULT_NR"), JsonParser.getStringOrNull(jsonObject, "JOB_RESULT_FULL"), JsonParser.getStringOrNull(jsonObject, "JOB_RESULT_IP"), JsonParser.getFloatOrNull(jsonObject, "JOB_RESULT_SUCCESS"), JsonParser.getStringOrNull(jsonObject, "JOB_RESULT_RESULTS"));
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast never fails and the original throwable propagates
        // unchanged.
        throw (T) thrown;
    }
}
