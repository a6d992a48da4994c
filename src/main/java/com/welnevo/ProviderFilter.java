/*
 * Abstract trigger source holding a location repository. Subclasses decide whether a given
 * CellFilter condition matches.
 */
package com.welnevo;

public abstract
class ProviderFilter extends TriggerDataSource {

    public final LocationRepository provider;

    public
    ProviderFilter(LocationRepository provider) {
        this.provider = provider;
    }

    public abstract
    boolean matches(CellFilter filterCondition);

}
