package com.syrovia.common;

/**
 * An int parsed from text, and byte helpers.
 */
public final class IntValue {
    public final int value;

    public IntValue(int value) {
        this.value = value;
    }

    /** Decimal, or hexadecimal after "0x"; null when the text is no number. */
    public static IntValue parse(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return new IntValue((int) Long.parseLong(s.substring(2), 16));
            }
            return new IntValue(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String toHex(byte b) {
        return String.format("%02X", b & 0xff);
    }

    /** Two bytes, high byte first. */
    public static int fromBytes(byte high, byte low) {
        return ((high & 0xff) << 8) | (low & 0xff);
    }
}
