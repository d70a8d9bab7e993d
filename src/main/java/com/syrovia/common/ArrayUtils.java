/*
 * Delegates to Arrays.copyOfRange, which zero-pads when to passes the end.
 */
package com.syrovia.common;

import java.util.Arrays;

/**
 * Array copies.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
