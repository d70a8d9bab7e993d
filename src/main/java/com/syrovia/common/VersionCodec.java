package com.syrovia.common;

/**
 * Version numbers and their text.
 */
public final class VersionCodec {
    public final int value;

    public VersionCodec(int value) {
        this.value = value;
    }

    /** The byte as a number: unsigned when asked, e.g. 24 gives "24". */
    public static String byteToString(byte b, boolean unsigned) {
        return String.valueOf(unsigned ? b & 0xff : b);
    }

    public static byte highByte(int value) {
        return (byte) (value >>> 8);
    }

    public static String formatNumber(int value, boolean prefix, ByteArrayUtils.HexStyle style) {
        String digits = IntValue.toHex((byte) value);
        return prefix ? "0x" + digits : digits;
    }
}
