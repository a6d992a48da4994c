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

    public DataUsageCalculator(CellInfoProvider cellDataStore, EventSource timestampGeneratorUtil, SdkConfigRepo sdkConfigRepository, WifiConnectionStore repositoriesOnWifiLastConnection) {
        this.cellInfoProvider = cellDataStore;
        this.eventSource = timestampGeneratorUtil;
        this.sdkConfigRepo = sdkConfigRepository;
        this.wifiConnectionStore = repositoriesOnWifiLastConnection;
    }

    public final SdkDataUsageLimits getDataUsageLimits() {
        return this.sdkConfigRepo.getConfig().dataUsageLimits;
    }

    // Bits of defaultsMask mark the parameters that fall back to their defaults.
    public static long calculateUsageKilobytes(DataUsageCalculator calculator, List list, long days, AppStatusMode mode, CellInfoFilter filter, boolean excludeFlagged, int defaultsMask) {
        if ((defaultsMask & 1) != 0) {
            list = null;
        }
        if ((defaultsMask & 8) != 0) {
            filter = null;
        }
        if ((defaultsMask & 16) != 0) {
            excludeFlagged = false;
        }
        // With no list given, the cell infos come from the provider, filtered if a filter was
        // given.
        if (list == null) {
            if (filter != null) {
                list = calculator.cellInfoProvider.getFilteredCellInfos(filter);
            } else {
                list = calculator.cellInfoProvider.getCellInfos();
            }
        }
        long now = System.currentTimeMillis();
        Calendar instance = new GregorianCalendar();
        instance.setTime(new Date(now));
        // Builds local midnight of today, because clear() zeroes the hour, minute, second and
        // millisecond fields.
        Calendar instance2 = new GregorianCalendar();
        instance2.clear();
        instance2.set(1, instance.get(1));
        instance2.set(2, instance.get(2));
        instance2.set(5, instance.get(5));
        long timeInMillis = instance2.getTimeInMillis();
        // With days = 1 the window starts at today's midnight, and with days = 3 it starts at
        // midnight two days earlier.
        long previousDays = days - 1;
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (true) {
            boolean skip = true;
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            // Flagged records are dropped only when excludeFlagged is set.
            if (!excludeFlagged || !((CellListener) next).excluded) {
                skip = false;
            }
            if (!skip) {
                arrayList.add(next);
            }
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            Object next2 = it2.next();
            CellListener cellListener = (CellListener) next2;
            // Only records from the start of the day (days - 1) days ago onwards count.
            if (cellListener.category == 0 && cellListener.timestamp >= timeInMillis - (previousDays * 86400000)) {
                arrayList2.add(next2);
            }
        }
        long total = 0;
        Iterator it3 = arrayList2.iterator();
        while (it3.hasNext()) {
            CellListener cellInfo = (CellListener) it3.next();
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
        // Bytes become kilobytes by dividing by 1000 with integer division, so 2500 bytes give 2.
        return total / 1000;
    }
}
