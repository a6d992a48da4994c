/*
 * Declares a store of items looked up by CellFilter: enabling and a size limit, item lists by
 * state and age, and per-filter timing, priority, retry and count queries.
 */
package com.welnevo;

import java.util.List;

public interface EventStore {
    boolean isEnabled();
    void setLimit(long limit);
    CellFilter findOrCreate(CellFilter filter);
    CellFilter getOrDefault(CellFilter filter);
    List getAllItems();
    List getOldItems();
    boolean isStale(CellFilter filter);
    List getPending();
    List getFailed();

    long getStartTimeOf(final CellFilter filter);
    boolean containsItem(final CellFilter filter);
    int getPriorityOf(final CellFilter filter);
    int getRetryCountOf(final CellFilter filter);
    long getDurationOf(final CellFilter filter);
    long getLastTimestampOf(final CellFilter filter);
    int getCountOf(final CellFilter filter);

    long getTotalSize();
}
