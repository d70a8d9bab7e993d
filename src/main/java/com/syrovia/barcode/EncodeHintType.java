package com.syrovia.barcode;

/**
 * Keys of the hints map that the label canvas fills and the barcode writers read.
 */
public enum EncodeHintType {
    /** Charset name of the QR code's byte segments. */
    CHARACTER_SET,
    /** Quiet zone of the QR code, in modules (an Integer). */
    MARGIN,
    /** QR error correction: an ErrorCorrectionLevel or its ordinal. */
    ERROR_CORRECTION,
    /** QR version, 1 to 40 (its text or a number). */
    QRCODE_VERSION,
    /** Boolean: encode the QR content in segments of the modes that suit each part. */
    ENCODING_SEGMENT,
    /** Code 128 code set "A", "B" or "C" for the whole content. */
    FORCE_CODE_SET
}
