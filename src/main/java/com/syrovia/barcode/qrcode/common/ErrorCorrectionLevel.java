package com.syrovia.barcode.qrcode.common;

/**
 * QR error correction levels, by ordinal: L (7 %), M (15 %), Q (25 %), H (30 %).
 */
public enum ErrorCorrectionLevel {
    L, M, Q, H
}
