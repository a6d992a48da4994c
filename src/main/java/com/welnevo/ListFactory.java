package com.welnevo;

import java.util.ArrayList;

public abstract
class ListFactory {

    /**
     * Ignores the test and always returns a new empty list.
     */
    public static ArrayList createList(VideoTest videoTest) {
        return new ArrayList<>();
    }
}
