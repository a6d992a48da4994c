package com.welnevo;

/**
 * Maps a server selection method name to its 1-based constant index.
 */
public abstract class ServerSelectionMethodParser {

    /**
     * Any name other than MAX_LATENCY_THRESHOLD and UNKNOWN is rejected.
     */
    public static int fromName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("MAX_LATENCY_THRESHOLD")) {
            // MAX_LATENCY_THRESHOLD maps to 1 and UNKNOWN maps to 2.
            return 1;
        }
        if (!name.equals("UNKNOWN")) {
            throw new IllegalArgumentException("No enum constant com.welnevo.sdk.common.configurations.ServerSelectionMethod.".concat(name));
        }
        return 2;
    }
}
