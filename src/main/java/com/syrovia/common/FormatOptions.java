package com.syrovia.common;

/**
 * How numbers are written as text.
 */
public final class FormatOptions {
    private FormatOptions() {
    }

    public enum Style {
        /** As few digits as the value needs. */
        DEFAULT,
        /** Eight hex digits. */
        PADDED
    }
}
