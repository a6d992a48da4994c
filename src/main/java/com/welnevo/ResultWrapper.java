/*
 * Holds one ConfigData, set once at construction.
 */
package com.welnevo;

public final class ResultWrapper {
    public final ConfigData settings;

    public ResultWrapper(ConfigData settings) {
        this.settings = settings;
    }
}
