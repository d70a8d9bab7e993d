/*
 * Byte copies go through System.arraycopy, but with the destination first here and the source
 * first there. The hex text uses IntValue's two-digit upper-case form for each byte.
 */
package com.syrovia.common;

/**
 * Byte array copies and hexadecimal text.
 */
public final class ByteArrayUtils {
    public enum HexStyle {
        /** Two upper-case digits a byte, no separators. */
        PLAIN
    }

    private ByteArrayUtils() {
    }

    public static void copy(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            // Null gives the same empty text as an empty array.
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(IntValue.toHex(b));
        }
        return sb.toString();
    }
}
