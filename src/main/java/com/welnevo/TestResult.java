/*
 * Mutable record of one test run: network and device descriptors, start and end times, sample
 * counts, latency bounds, radio readings and location. Every numeric reading from minLatency to
 * timestamp starts at -32768 rather than 0. The two range setters split a list of Range into
 * parallel lists of starts and ends.
 */
package com.welnevo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TestResult {
    public ArrayList uploadEnds;
    public String carrier;
    public String networkType;
    public String ip;
    public String serverName;
    public String serverHost;
    public String host;
    public String deviceModel;
    public String connectionType;
    public String timezone;
    public long startTime;
    public long endTime;
    public ArrayList downloadStarts;
    public ArrayList downloadEnds;
    public ArrayList uploadStarts;
    public int sampleSize;
    public int sampleSizeLimit;
    public double minLatency;
    public double maxLatency;
    public int signalStrength;
    public int rssi;
    public int cellId;
    public int lac;
    public int bandwidth;
    public double latitude;
    public double longitude;
    public long timestamp;

    public TestResult(int sampleSize, long startTime, long endTime) {
        // sampleSizeLimit starts equal to sampleSize.
        this.sampleSize = sampleSizeLimit = sampleSize;
        this.startTime = startTime;
        this.endTime = endTime;
        minLatency = -32768;
        maxLatency = -32768;
        signalStrength = -32768;
        rssi = -32768;
        cellId = -32768;
        lac = -32768;
        bandwidth = -32768;
        latitude = -32768;
        longitude = -32768;
        timestamp = -32768;
    }

    public final void setDownloadRanges(List downloadRanges) {
        // A null list leaves the existing start and end lists untouched. A non-null list replaces
        // both with new lists, so index i in each comes from the same Range. For example, ranges
        // [0,10] and [10,25] give starts [0,10] and ends [10,25].
        if (downloadRanges != null) {
            downloadStarts = new ArrayList();
            downloadEnds = new ArrayList();
            for (Range range : (List<Range>) downloadRanges) {
                downloadStarts.add(range.start);
                downloadEnds.add(range.end);
            }
        }
        CommonUtils.listToString(downloadRanges);
    }

    public final void setUploadRanges(List uploadRanges) {
        // Upload ranges follow the same rules, and a null list again leaves the existing lists in
        // place.
        if (uploadRanges != null) {
            uploadStarts = new ArrayList();
            uploadEnds = new ArrayList();
            for (Range range : (List<Range>) uploadRanges) {
                uploadStarts.add(range.start);
                uploadEnds.add(range.end);
            }
        }
        CommonUtils.listToString(uploadRanges);
    }

    /**
     * A pair of longs whose toString uses Locale.ENGLISH, so the digits stay ASCII on any device,
     * for example "[0,10]".
     */
    public static final class Range {
        public final long start;
        public final long end;

        public Range(long start, long end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public final String toString() {
            return String.format(Locale.ENGLISH, "[%d,%d]", Long.valueOf(this.start), Long.valueOf(this.end));
        }
    }
}
