package com.syrovia.common;

/**
 * Number parsing with a default, and hex text of a byte.
 */
public final class NumberUtils {
    private NumberUtils() {
    }

    public static int parseInt(String s, int defaultValue) {
        IntValue parsed = IntValue.parse(s);
        return parsed == null ? defaultValue : parsed.value;
    }

    public static String toHexString(byte b) {
        return "0x" + IntValue.toHex(b);
    }
}
