/*
 * A data provider that only holds the JobSource passed to its constructor.
 */
package com.welnevo;

public final
class SourceHolder implements DataProvider {

    public final JobSource source;

    public
    SourceHolder(JobSource source) {
        this.source = source;
    }

}
