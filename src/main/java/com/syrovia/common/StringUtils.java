/*
 * Static helpers that take null as a normal input, mostly mapping it to empty text, null or false.
 * Addresses are six upper-case hex pairs joined by colons, the form readAddress writes and
 * isValidAddress accepts. Version comparison splits on non-digits and compares the numbers one by
 * one.
 */
package com.syrovia.common;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers for names, addresses and versions.
 */
public final class StringUtils {
    /**
     * Only upper-case hex digits match, so a lower-case address fails isValidAddress unless it
     * first goes through normalize or toUpperCase.
     */
    private static final Pattern ADDRESS = Pattern.compile("^([0-9A-F]{2}:){5}[0-9A-F]{2}$");

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** Null sorts first. */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // Null comes before any string: (null, "a") gives -1, ("a", null) gives 1, and two
            // nulls give 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    /**
     * Compares versions or dates number by number: "2.10" is after "2.9" and "20230704" after
     * "20230605". Empty or null is before everything else.
     */
    public static int compareVersion(String a, String b) {
        // Splitting "v2.10" on non-digits gives "", "2", "10". The leading empty piece counts as
        // -1, so "v2.10" compares before "2.9", whose first piece is 2.
        String[] left = emptyIfNull(a).trim().split("[^0-9]+");
        String[] right = emptyIfNull(b).trim().split("[^0-9]+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // A missing or empty piece is -1, below any number, so "2.1" comes before "2.1.0" and
            // empty text before "0". A run of digits too long for a long makes Long.parseLong
            // throw NumberFormatException.
            long l = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : -1L;
            long r = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : -1L;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    /** Trimmed and upper case; null gives "". */
    public static String normalize(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
    }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    /** Drops control characters; null gives "". */
    public static String clean(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Removes the characters below space and DEL; C1 controls and all other Unicode
            // characters are kept.
            if (c >= ' ' && c != 0x7F) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String cleanName(String name) {
        return clean(name).trim();
    }

    /** The part of s from start to end, clipped to its length; null gives "". */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return "";
        }
        // Clamping keeps out-of-range bounds from throwing: substring("abc", -2, 10) gives "abc",
        // and an end before start gives "".
        start = Math.max(0, Math.min(start, s.length()));
        end = Math.max(start, Math.min(end, s.length()));
        return s.substring(start, end);
    }

    public static String[] splitLines(String s) {
        // String.split drops trailing empty strings, so trailing line breaks add no empty lines,
        // while "a\n\nb" keeps its middle empty line.
        return s == null ? null : s.split("\r\n|\r|\n");
    }

    public static String[] split(String s, char separator) {
        // The separator is quoted, so "." or "|" splits literally instead of acting as a regex.
        return s == null ? null : s.split(Pattern.quote(String.valueOf(separator)));
    }

    public static String[] split(String s, String separator) {
        return s == null ? null : s.split(Pattern.quote(separator));
    }

    public static int codePointCount(CharSequence s) {
        return s == null ? 0 : Character.codePointCount(s, 0, s.length());
    }

    public static int codePointAt(CharSequence s, int index) {
        return Character.codePointAt(s, index);
    }

    public static int indexOfAny(String s, String chars) {
        if (s == null || chars == null) {
            return -1;
        }
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** A name filter entry matches a name regardless of case. */
    public static boolean matchesEntry(String entry, String name) {
        return entry != null && entry.equalsIgnoreCase(name);
    }

    /** Six bytes from offset as "AA:BB:CC:DD:EE:FF"; null when fewer are there. */
    public static String readAddress(byte[] bytes, int offset) {
        if (bytes == null || offset < 0 || bytes.length < offset + 6) {
            return null;
        }
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", bytes[offset + i] & 0xff));
        }
        return sb.toString();
    }

    public static String formatAddress(byte[] bytes) {
        return readAddress(bytes, 0);
    }

    /** A MAC address that is neither all zeros nor all ones. */
    public static boolean isValidAddress(String address) {
        // Compared as exact text, which is enough because the pattern has already required upper
        // case.
        return address != null && ADDRESS.matcher(address).matches()
                && !"00:00:00:00:00:00".equals(address) && !"FF:FF:FF:FF:FF:FF".equals(address);
    }

    /** UTF-8 text up to the first zero byte. */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int end = 0;
        // Stops at the first zero byte, so a zero-padded field such as 'A','B',0,0 gives "AB";
        // with no zero byte the whole array is decoded.
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
