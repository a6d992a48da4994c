package com.welnevo;

import java.util.ArrayList;

public abstract
class ListFactory {

    /**
     * Ignores the source and always returns a new empty list.
     */
    public static ArrayList createList(JobSource source) {
        return new ArrayList<>();
    }
}
