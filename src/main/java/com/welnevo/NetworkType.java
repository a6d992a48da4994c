package com.welnevo;

/**
 * A connection's type and subtype as NetworkInfo reports them; both fields may change after
 * construction.
 */
public final
class NetworkType {

    public int type;
    public int subtype;

    public
    NetworkType(int type, int subtype) {
        this.type = type;
        this.subtype = subtype;
    }
}
