package com.syrovia.printer.config;

/**
 * Ids of the printer settings (see prefs.Preferences).
 */
public final class PrinterKeys {
    /** Recognised printer names, one a line. */
    public static final int KEY_KNOWN_NAMES = 1;
    /** Allowed name prefixes, one a line; "-" denies. */
    public static final int KEY_ALLOWED_NAMES = 2;
    /** Denied name prefixes, one a line; "-" allows. */
    public static final int KEY_DENIED_NAMES = 3;
    /** Name filter, entries separated by ";". */
    public static final int KEY_NAME_FILTER = 4;
    /** Default print resolution in dpi. */
    public static final int KEY_DENSITY = 5;
    /** Default print width in dots. */
    public static final int KEY_SPEED = 6;
    public static final int AUTO_CONNECT = 7;
    public static final int CHECK_LOCATE = 8;
    /** Milliseconds before a hidden app drops an idle link; 0 keeps it. */
    public static final int RECONNECT_DELAY = 9;
    /** Weakest BLE signal a scan keeps, in dBm. */
    public static final int RSSI_THRESHOLD = 10;
    public static final int BLE_ENABLED = 11;
    public static final int EXTRA_FLAG = 12;
    /** Whether a scan for dual-mode printers uses BLE. */
    public static final int DUAL_BLE_SCAN = 13;

    private PrinterKeys() {
    }
}
