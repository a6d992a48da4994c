package com.welnevo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps from list of {@link ServerLocation} to {@link JSONArray} and vice versa.
 */
public final class TestServerConfigMapper {
    /**
     * Receives every JSONException that either mapping method hits.
     */
    public final ErrorReporter errorReporter;

    public TestServerConfigMapper(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    /**
     * Maps list of {@link ServerLocation} to JSONArray.
     *
     * @param list list of {@link ServerLocation} that needs to be mapped to JSONArray.
     * @return mapped data
     */
    public final JSONArray toJsonArray(ArrayList<ServerLocation> list) {
        JSONArray array;
        try {
            array = new JSONArray();
            for (ServerLocation element : list) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("latitude", element.latitude);
                jsonObject.put("longitude", element.longitude);
                jsonObject.put("server", element.server);
                array.put(jsonObject);
            }
        } catch (JSONException e) {
            Logger2.logException("ServerResponseTestServerConfigMapper", e);
            errorReporter.report(e);
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Maps JSONArray to List of {@link ServerLocation}.
     *
     * @param jsonArray JSONArray that needs to be mapped to List {@link ServerLocation}.
     * @return mapped data
     */
    public final ArrayList<ServerLocation> fromJsonArray(JSONArray jsonArray) {
        ArrayList<ServerLocation> arrayList;
        try {
            arrayList = new ArrayList();
            int length = jsonArray.length();
            if (length > 0) {
                int i = 0;
                // Each element must have latitude, longitude and server, or the whole call fails.
                while (true) {
                    int next = i + 1;
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ServerLocation serverLocation = new ServerLocation(jsonObject.getDouble("latitude"),
                            jsonObject.getDouble("longitude"),
                            jsonObject.getString("server"));
                    arrayList.add(serverLocation);
                    if (next >= length) {
                        break;
                    }
                    i = next;
                }
            }
        } catch (JSONException e) {
            Logger2.logException("ServerResponseTestServerConfigMapper", e);
            errorReporter.report(e);
            arrayList = new ArrayList<>();
        }
        return arrayList;
    }
}
