package com.syrovia.common;

/**
 * Booleans from settings text.
 */
public final class BooleanUtils {
    private BooleanUtils() {
    }

    /** "true", "yes", "on" or a non-zero number are true; "false", "no", "off" or 0 false; else the default. */
    public static boolean parse(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        s = s.trim().toLowerCase();
        if (s.equals("true") || s.equals("yes") || s.equals("on")) {
            return true;
        }
        if (s.equals("false") || s.equals("no") || s.equals("off")) {
            return false;
        }
        IntValue number = IntValue.parse(s);
        return number == null ? defaultValue : number.value != 0;
    }
}
