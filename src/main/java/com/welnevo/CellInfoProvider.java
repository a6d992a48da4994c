/*
 * Interface for reading cell info, all or through a CellFilter, and registering a CellListener.
 */
package com.welnevo;

import java.util.List;

public interface CellInfoProvider {
    void registerListener(CellListener cellListener);

    List getCellInfos();
    List getFilteredCellInfos(CellFilter cellFilter);
}
