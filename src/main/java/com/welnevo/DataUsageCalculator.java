/*
 * Sums the byte counts of CellListener records over a trailing window of calendar days and reports
 * the total in kilobytes. getDataUsageLimits supplies the configured limits from the SDK config.
 * calculateUsageKilobytes takes its records from the caller or, when none are given, from
 * CellInfoProvider, filtered or not. It then drops flagged records when asked, keeps category 0
 * records inside the window, and adds the background bytes, the foreground bytes or both,
 * depending on the AppStatusMode.
 */
package com.welnevo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class DataUsageCalculator {

    public final CellInfoProvider cellInfoProvider;

    public final EventSource eventSource;

    public final SdkConfigRepo sdkConfigRepo;

    public final WifiConnectionStore wifiConnectionStore;

    public DataUsageCalculator(CellInfoProvider cellInfoProvider, EventSource eventSource, SdkConfigRepo sdkConfigRepo, WifiConnectionStore wifiConnectionStore) {
        this.cellInfoProvider = cellInfoProvider;
        this.eventSource = eventSource;
        this.sdkConfigRepo = sdkConfigRepo;
        this.wifiConnectionStore = wifiConnectionStore;
    }

    public final SdkDataUsageLimits getDataUsageLimits() {
        return this.sdkConfigRepo.getConfig().dataUsageLimits;
    }

    // Bits of defaultsMask mark the parameters that fall back to their defaults.
    public static long calculateUsageKilobytes(DataUsageCalculator calculator, List list, long days, AppStatusMode mode, CellFilter filter, boolean excludeFlagged, int defaultsMask) {
        if ((defaultsMask & 1) != 0) {
            list = null;
        }
        if ((defaultsMask & 8) != 0) {
            filter = null;
        }
        if ((defaultsMask & 16) != 0) {
            excludeFlagged = false;
        }
        // When no list is given, a non-null filter selects getFilteredCellInfos; otherwise every
        // record from getCellInfos is used.
        if (list == null) {
            if (filter != null) {
                list = calculator.cellInfoProvider.getFilteredCellInfos(filter);
            } else {
                list = calculator.cellInfoProvider.getCellInfos();
            }
        }
        long now = System.currentTimeMillis();
        // Local midnight today is built by copying only the year, month and day into a cleared
        // calendar, so its hours, minutes, seconds and milliseconds are all zero.
        Calendar today = new GregorianCalendar();
        today.setTime(new Date(now));
        Calendar midnight = new GregorianCalendar();
        midnight.clear();
        midnight.set(Calendar.YEAR, today.get(Calendar.YEAR));
        midnight.set(Calendar.MONTH, today.get(Calendar.MONTH));
        midnight.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
        long todayStart = midnight.getTimeInMillis();
        // With days = 3, the cutoff is midnight today minus 2 × 86,400,000 ms, covering today and
        // the two days before. With days = 1 it covers today only.
        long previousDays = days - 1;
        ArrayList included = new ArrayList();
        Iterator it = list.iterator();
        while (true) {
            boolean skip = true;
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            // A record is kept unless exclusion was requested and the record's excluded flag is
            // set.
            if (!excludeFlagged || !((CellListener) next).excluded) {
                skip = false;
            }
            if (!skip) {
                included.add(next);
            }
        }
        ArrayList inWindow = new ArrayList();
        Iterator includedIt = included.iterator();
        while (includedIt.hasNext()) {
            Object next = includedIt.next();
            CellListener cellListener = (CellListener) next;
            // Only records from the start of the day (days - 1) days ago onwards count.
            if (cellListener.category == 0 && cellListener.timestamp >= todayStart - (previousDays * 86400000)) {
                inWindow.add(next);
            }
        }
        long total = 0;
        Iterator inWindowIt = inWindow.iterator();
        while (inWindowIt.hasNext()) {
            CellListener cellInfo = (CellListener) inWindowIt.next();
            switch (mode) {
                case BACKGROUND:
                    total += cellInfo.backgroundBytes;
                    break;
                case FOREGROUND:
                    total += cellInfo.foregroundBytes;
                    break;
                case ALL:
                    total = total + cellInfo.foregroundBytes + cellInfo.backgroundBytes;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        // The total is divided by 1000 with integer division, which truncates: 1,999 bytes gives
        // 1.
        return total / 1000;
    }
}
