/*
 * Converts between a DeviceInfo and a JSONObject with upper-case keys. decode reads the shared
 * base fields through parseFields, then the device-specific keys. toJson starts from the
 * superclass JSON and adds the same keys. Older keys are required and read with throwing getters,
 * while later ones use optX or nullable helpers, so JSON lacking them still decodes. Any failure,
 * including a JSONException or a wrong input type, is rethrown unchecked through sneakyThrow.
 */
package com.welnevo;

import org.json.JSONObject;

/**
 * Marshals a {@link DeviceInfo} domain object to and from its JSON representation.
 */
public final class DeviceInfoMapper extends JsonMapper {

    @Override
    public final Object decode(Object input) {
        try {
            // Input that is not a JSONObject throws ClassCastException, which the catch rethrows
            // unchanged.
            JSONObject json = (JSONObject) input;
            ParsedFields base = parseFields(json);
            // Required keys start here. A missing or mistyped value makes getLong, getString,
            // getInt or getBoolean throw JSONException, which fails the whole decode.
            long appVersionCode = json.getLong("APP_VRS_CODE");
            String dcVersionCode = json.getString("DC_VRS_CODE");
            int dbVersionCode = json.getInt("DB_VRS_CODE");
            String androidVersion = json.getString("ANDROID_VRS");
            int androidSdk = json.getInt("ANDROID_SDK");
            long clientVersionCode = json.getLong("CLIENT_VRS_CODE");
            String cohortId = json.getString("COHORT_ID");
            int reportConfigRevision = json.getInt("REPORT_CONFIG_REVISION");
            int reportConfigId = json.getInt("REPORT_CONFIG_ID");
            String configHash = json.getString("CONFIG_HASH");
            boolean networkRoaming = json.getBoolean("NETWORK_ROAMING");
            // From here on, absent keys fall back to defaults: optInt gives 0, optBoolean gives
            // false and optString gives an empty string. For example, JSON without
            // HAS_FINE_LOCATION decodes it as 0.
            int hasReadPhoneState = json.optInt("HAS_READ_PHONE_STATE");
            // Kept nullable so that an absent key decodes to null rather than 0. A present value
            // that is not an Integer makes the cast throw.
            Integer hasReadBasicPhoneState = (Integer) json.opt("HAS_READ_BASIC_PHONE_STATE");
            int hasCoarseLocation = json.optInt("HAS_COARSE_LOCATION");
            int hasFineLocation = json.optInt("HAS_FINE_LOCATION");
            int hasAccessBackgroundLocation = json.optInt("HAS_ACCESS_BACKGROUND_LOCATION");
            String exoplayerVersion = json.optString("EXOPLAYER_VERSION");
            boolean exoplayerDashAvailable = json.optBoolean("EXOPLAYER_DASH_AVAILABLE");
            String exoplayerDashInferredVersion =
                    json.optString("EXOPLAYER_DASH_INFERRED_VERSION");
            boolean exoplayerHlsAvailable = json.optBoolean("EXOPLAYER_HLS_AVAILABLE");
            String exoplayerHlsInferredVersion =
                    json.optString("EXOPLAYER_HLS_INFERRED_VERSION");
            String kotlinVersion = json.optString("KOTLIN_VERSION");
            int androidMinSdk = json.optInt("ANDROID_MIN_SDK");
            int appStandbyBucket = json.optInt("APP_STANDBY_BUCKET");
            String sdkDataUsageInfo =
                    JsonParser.getStringOrNull(json, "SDK_DATA_USAGE_INFO");
            ConnectionInfo connectionInfo = null;
            String connectionId = JsonParser.getStringOrNull(json, "CONNECTION_ID");
            // A ConnectionInfo is built only when CONNECTION_ID is present. It carries just the id
            // and the start time, which is 0 when CONNECTION_START_TIME is absent. Every other
            // argument is null or false except the final 8182.
            if (connectionId != null) {
                long connectionStartTime = json.optLong("CONNECTION_START_TIME");
                connectionInfo = new ConnectionInfo(connectionId, null, null, Long.valueOf(connectionStartTime), null,
                        null, null, false, null, null, null, null, null,
                        8182);
            }
            String accessPointName = JsonParser.getStringOrNull(json, "ACCESS_POINT_NAME");
            Integer simCarrierId = JsonParser.getIntegerOrNull(json, "SIM_CARRIER_ID");

            // Fine location is passed before coarse location here. The order follows the
            // DeviceInfo constructor, not the order the keys were read.
            return new DeviceInfo(
                    base.packageName,
                    base.deviceModel,
                    base.osVersion,
                    base.platform,
                    base.timestamp,
                    base.userAgent,
                    appVersionCode,
                    dcVersionCode,
                    dbVersionCode,
                    androidVersion,
                    androidSdk,
                    clientVersionCode,
                    cohortId,
                    reportConfigRevision,
                    reportConfigId,
                    configHash,
                    networkRoaming,
                    hasReadPhoneState,
                    hasReadBasicPhoneState,
                    hasFineLocation,
                    hasCoarseLocation,
                    hasAccessBackgroundLocation,
                    exoplayerVersion,
                    exoplayerDashAvailable,
                    exoplayerDashInferredVersion,
                    exoplayerHlsAvailable,
                    exoplayerHlsInferredVersion,
                    kotlinVersion,
                    androidMinSdk,
                    appStandbyBucket,
                    sdkDataUsageInfo,
                    connectionInfo,
                    accessPointName,
                    simCarrierId
            );
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final JSONObject toJson(DeviceInfo deviceInfo) {
        try {
            // The base fields come from the superclass encoder. This method only adds the
            // device-specific keys to that object.
            JSONObject jsonObject = super.toJson(deviceInfo);
            jsonObject.put("COHORT_ID", deviceInfo.cohortId);
            jsonObject.put("APP_VRS_CODE", deviceInfo.appVersionCode);
            jsonObject.put("DC_VRS_CODE", deviceInfo.dcVersionCode);
            jsonObject.put("DB_VRS_CODE", deviceInfo.dbVersionCode);
            jsonObject.put("ANDROID_VRS", deviceInfo.androidVersion);
            jsonObject.put("ANDROID_SDK", deviceInfo.androidSdk);
            jsonObject.put("CLIENT_VRS_CODE", deviceInfo.clientVersionCode);
            jsonObject.put("REPORT_CONFIG_REVISION", deviceInfo.reportConfigRevision);
            jsonObject.put("REPORT_CONFIG_ID", deviceInfo.reportConfigId);
            jsonObject.put("CONFIG_HASH", deviceInfo.configHash);
            jsonObject.put("NETWORK_ROAMING", deviceInfo.networkRoaming);
            jsonObject.put("HAS_READ_PHONE_STATE", deviceInfo.hasReadPhoneState);
            // Written only when non-null. When the key is absent, decode's opt returns null, so
            // the value comes back as null rather than 0.
            Integer hasReadBasicPhoneState = deviceInfo.hasReadBasicPhoneState;
            if (hasReadBasicPhoneState != null) {
                jsonObject.put("HAS_READ_BASIC_PHONE_STATE", hasReadBasicPhoneState);
            }
            jsonObject.put("HAS_FINE_LOCATION", deviceInfo.hasFineLocation);
            jsonObject.put("HAS_COARSE_LOCATION", deviceInfo.hasCoarseLocation);
            jsonObject.put("HAS_ACCESS_BACKGROUND_LOCATION", deviceInfo.hasAccessBackgroundLocation);
            jsonObject.put("EXOPLAYER_VERSION", deviceInfo.exoplayerVersion);
            jsonObject.put("EXOPLAYER_DASH_AVAILABLE", deviceInfo.exoplayerDashAvailable);
            jsonObject.put("EXOPLAYER_DASH_INFERRED_VERSION", deviceInfo.exoplayerDashInferredVersion);
            jsonObject.put("EXOPLAYER_HLS_AVAILABLE", deviceInfo.exoplayerHlsAvailable);
            jsonObject.put("EXOPLAYER_HLS_INFERRED_VERSION", deviceInfo.exoplayerHlsInferredVersion);
            jsonObject.put("KOTLIN_VERSION", deviceInfo.kotlinVersion);
            jsonObject.put("ANDROID_MIN_SDK", deviceInfo.androidMinSdk);
            jsonObject.put("APP_STANDBY_BUCKET", deviceInfo.appStandbyBucket);
            // JSONObject.put with a null value removes the key, so a null string field here is
            // simply left out of the output.
            jsonObject.put("SDK_DATA_USAGE_INFO", deviceInfo.sdkDataUsageInfo);

            ConnectionInfo connectionInfo = deviceInfo.connectionInfo;
            // Only the connection's id and start time are written. The start time is written even
            // when there is no id, but decode reads it only when CONNECTION_ID is present.
            String connectionId = connectionInfo == null ? null : connectionInfo.id;
            if (connectionId != null) {
                jsonObject.put("CONNECTION_ID", connectionId);
            }
            Long connectionStartTime = connectionInfo == null ? null : connectionInfo.startTime;
            if (connectionStartTime != null) {
                jsonObject.put("CONNECTION_START_TIME", connectionStartTime);
            }
            String accessPointName = deviceInfo.accessPointName;
            if (accessPointName != null) {
                jsonObject.put("ACCESS_POINT_NAME", accessPointName);
            }
            Integer simCarrierId = deviceInfo.simCarrierId;
            if (simCarrierId != null) {
                jsonObject.put("SIM_CARRIER_ID", simCarrierId);
            }
            return jsonObject;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final Object encode(Object domain) {
        // Untyped entry point for the mapper contract. A non-DeviceInfo argument fails the cast.
        return toJson((DeviceInfo) domain);
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates as it is and no
        // RuntimeException is ever returned. Callers write "throw sneakyThrow(...)" only to
        // satisfy the compiler.
        throw (T) thrown;
    }
}
