/*
 * Formats ints as upper-case hex, optionally with a 0x prefix.
 */
package com.syrovia.common;

/**
 * Hexadecimal text of numbers and byte arrays, most significant byte first.
 */
public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        return ByteArrayUtils.toHexString(bytes);
    }

    public static String toHexString(int value) {
        return formatHex(value, true, FormatOptions.Style.DEFAULT);
    }

    public static String formatHex(int value, boolean prefix, FormatOptions.Style style) {
        // Negative values show all eight digits in both styles, since Integer.toHexString treats
        // them as unsigned: -1 gives FFFFFFFF. 255 gives FF by default and 000000FF padded.
        String digits = style == FormatOptions.Style.PADDED ? String.format("%08X", value) : Integer.toHexString(value).toUpperCase();
        return prefix ? "0x" + digits : digits;
    }
}
