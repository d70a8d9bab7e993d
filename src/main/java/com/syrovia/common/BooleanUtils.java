package com.syrovia.common;

/**
 * Booleans from settings text.
 */
public final class BooleanUtils {
    private BooleanUtils() {
    }

    /** "true", "yes", "on" or a non-zero number are true; "false", "no", "off" or 0 false; else the default. */
    public static boolean parse(String s, boolean defaultValue) {
        BooleanValue parsed = BooleanValue.parse(s);
        return parsed == null ? defaultValue : parsed.value;
    }
}
