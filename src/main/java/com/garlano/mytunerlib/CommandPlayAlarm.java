/*
 * Two-constant enum, passed with an Activity into searchByCountry's lookup.
 */
package com.garlano.mytunerlib;

public enum CommandPlayAlarm {
    FAVORITES_TIMESTAMP,
    EXTRA_OBJECT_DURATION
}
