/*
 * Immutable holder of a single a8 value, built by searchByCountry and returned unchanged by its
 * getter.
 */
package com.garlano.mytunerlib;

import com.garlano.mytunerlib.i.m.a8;

public final class CountryPreferences {

    private final a8 countryPreferences;

    public CountryPreferences(a8 countryPreferences) {
        this.countryPreferences = countryPreferences;
    }

    public final a8 getCountryPreferences() {
        return countryPreferences;
    }
}
