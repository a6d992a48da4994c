/*
 * Holds mutable public configuration values for batching, retries, sizes, type filtering and
 * timing, with getters for a subset of them. getLimitForNetworkType turns a network type into a
 * connection group and picks one of five per-group limits or a default, using a lookup table
 * filled once when GroupSwitchMap is first loaded.
 */
package com.welnevo;

import java.util.List;

/**
 * Holds configuration values, including limits per connection group.
 */
public final class TaskConfig {
    public int minBatchSize;
    public int minEvents;
    public int minSizeBytes;
    public int minSampleSize;
    public int batchSize;
    public int maxBatchSize;
    public int maxEvents;
    public int maxRetries;
    public int retryCount;
    public int maxSizeBytes;
    public int sampleSize;
    public int priority;
    public int samplingRate;
    public List includedTypes;
    public int cellBatchLimit;
    public int wifiBatchLimit;
    public int cellRetryLimit;
    public long lastUpdatedMillis;
    public int wifiRetryLimit;
    public List excludedTypes;
    public List filters;
    public int maxItems;
    public int defaultLimit;
    public int type1Limit;
    public int type2Limit;
    public int type3Limit;
    public int type4Limit;
    public int type5Limit;
    public long windowMillis;
    public long timeoutMillis;

    public final long getLastUpdatedMillis() {
        return lastUpdatedMillis;
    }

    public final List getExcludedTypes() {
        return excludedTypes;
    }

    public final long getWindowMillis() {
        return windowMillis;
    }

    public final List getIncludedTypes() {
        return includedTypes;
    }

    public final int getWifiRetryLimit() {
        return wifiRetryLimit;
    }

    public final int getCellRetryLimit() {
        return cellRetryLimit;
    }

    public final int getMaxItems() {
        return maxItems;
    }

    public final List getFilters() {
        return filters;
    }

    public final long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Case N returns the type N limit; e.g. the group passed to ordinal as 4 holds case 3 and
     * returns type3Limit, while group 1 holds 6, which matches no case and falls to defaultLimit,
     * as does any slot left at 0.
     */
    public final int getLimitForNetworkType(int networkType) {
        int group = ConnectionGroupMapper.fromNetworkType(networkType);
        switch (GroupSwitchMap.caseIndices[ConnectionGroup.ordinal(group)]) {
            case 1:
                return type1Limit;
            case 2:
                return type2Limit;
            case 3:
                return type3Limit;
            case 4:
                return type4Limit;
            case 5:
                return type5Limit;
            default:
                return defaultLimit;
        }
    }

    /**
     * Maps connection group ordinals to the cases of {@link #getLimitForNetworkType(int)}.
     */
    public abstract static class GroupSwitchMap {
        /**
         * Sized from ConnectionGroup.values(6); slots not assigned below stay 0 and reach the
         * default branch.
         */
        public static final int[] caseIndices = new int[ConnectionGroup.values(6).length];

        static {
            // Each assignment has its own try, so a NoSuchFieldError on one leaves the others
            // assigned; groups 2 through 6 map to cases 1 through 5 and group 1 maps to 6.
            try {
                caseIndices[ConnectionGroup.ordinal(2)] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                caseIndices[ConnectionGroup.ordinal(3)] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                caseIndices[ConnectionGroup.ordinal(4)] = 3;
            } catch (NoSuchFieldError e) {}
            try {
                caseIndices[ConnectionGroup.ordinal(5)] = 4;
            } catch (NoSuchFieldError e) {}
            try {
                caseIndices[ConnectionGroup.ordinal(6)] = 5;
            } catch (NoSuchFieldError e) {}
            try {
                caseIndices[ConnectionGroup.ordinal(1)] = 6;
            } catch (NoSuchFieldError e) {}
        }
    }
}
