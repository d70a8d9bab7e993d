package com.syrovia.data;

/**
 * The manufacturing record the printer sends in a status reply of kind 4: its text after the kind
 * byte, up to the first zero byte.
 */
public final class ManuInfo {
    public String text = "";

    public void parse(byte[] bytes) {
        int end = 1;
        while (bytes != null && end < bytes.length && bytes[end] != 0) {
            end++;
        }
        text = bytes == null || bytes.length <= 1 ? "" : new String(bytes, 1, end - 1, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "ManuInfo [" + text + "]";
    }
}
