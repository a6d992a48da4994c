package com.welnevo;

/**
 * A mutable pair of ints; both fields may change after construction.
 */
public final
class NetworkType {

    public int first;
    public int second;

    public
    NetworkType(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
