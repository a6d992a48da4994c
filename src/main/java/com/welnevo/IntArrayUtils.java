/*
 * Small helpers over 1-based values: converting a value to zero-based and copying a prefix of the
 * fixed VALUES array.
 */
package com.welnevo;

public abstract class IntArrayUtils {
    public static final int[] VALUES = {1, 2, 3, 4, 5, 6};

    // Zero is not a valid 1-based value.
    public static int toZeroBased(int value) {
        if (value == 0) {
            // throw null raises a NullPointerException.
            throw null;
        }
        return value - 1;
    }

    public static int[] copyFirst(int count) {
        int[] copyOf = new int[count];
        // A count above 6 makes arraycopy throw, and a negative count fails earlier, when the
        // array is allocated.
        System.arraycopy(VALUES, 0, copyOf, 0, count);
        return copyOf;
    }
}
