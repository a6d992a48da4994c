/*
 * Immutable value holding a data usage limit in kilobytes over a number of days for an
 * AppStatusMode, with equals, hashCode and toString based on its values.
 */
package com.welnevo;

public final class SdkDataUsageLimits {

    public final long kilobytes;

    public final long days;

    public final AppStatusMode appStatusMode;

    public SdkDataUsageLimits(long kilobytes, long days, AppStatusMode appStatusMode) {
        this.kilobytes = kilobytes;
        this.days = days;
        this.appStatusMode = appStatusMode;
    }

    @Override
    public final int hashCode() {
        // hashCode mixes all three fields, matching equals, which compares the two longs and the
        // mode.
        return this.appStatusMode.hashCode() + LongHashing.combine(this.days, Long.hashCode(this.kilobytes) * 31, 31);
    }

    @Override
    public final String toString() {
        return "SdkDataUsageLimits(kilobytes=" + this.kilobytes + ", days=" + this.days + ", appStatusMode=" + this.appStatusMode + ')';
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SdkDataUsageLimits)) {
            return false;
        }
        SdkDataUsageLimits other = (SdkDataUsageLimits) obj;
        if (this.kilobytes != other.kilobytes) {
            return false;
        }
        if (this.days != other.days) {
            return false;
        }
        // Modes are compared with ==, so equal limits must use the same enum constant.
        return this.appStatusMode == other.appStatusMode;
    }
}
