/*
 * Serializes IpInfo to JSON by adding PUBLIC_IP to the base fields written by JsonMapper.
 * Deserializing rebuilds an IpInfo from those base fields plus the optional PUBLIC_IP.
 */
package com.welnevo;

import org.json.JSONObject;

public final class IpInfoJsonMapper extends JsonMapper {
    @Override
    public final Object serialize(Object obj) {
        return toJson((IpInfo) obj);
    }

    @Override
    public final Object deserialize(Object obj) {
        JSONObject json = (JSONObject) obj;
        ParsedFields parsedFields = parseBaseFields(json);
        String publicIp = JsonParser.optStringOrNull(json, "PUBLIC_IP");
        return new IpInfo(parsedFields.id, parsedFields.taskId, parsedFields.taskName, parsedFields.jobType,
                parsedFields.dataEndpoint, parsedFields.timeOfResult, publicIp);
    }

    public final JSONObject toJson(IpInfo ipInfo) {
        try {
            JSONObject json = super.toBaseJson(ipInfo);
            String publicIp = ipInfo.publicIp;
            // A null publicIp is not written, so the key is simply absent from the JSON.
            if (publicIp != null) {
                json.put("PUBLIC_IP", publicIp);
            }
            return json;
        } catch (Throwable thrown) {
            // Any failure from building the base JSON or from put, including a JSONException,
            // propagates unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
