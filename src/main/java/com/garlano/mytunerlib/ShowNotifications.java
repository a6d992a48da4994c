/*
 * Immutable wrapper around one PreferenceChanged value, set once in the constructor and returned
 * as is by the getter.
 */
package com.garlano.mytunerlib;

public final class ShowNotifications {

    private final PreferenceChanged preferenceChanged;

    public ShowNotifications(PreferenceChanged preferenceChanged) {
        this.preferenceChanged = preferenceChanged;
    }

    public final PreferenceChanged getPreferenceChanged() {
        return preferenceChanged;
    }
}
