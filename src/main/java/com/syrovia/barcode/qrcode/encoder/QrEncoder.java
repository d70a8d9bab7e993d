/*
 * Maps the label writers' hint map and error correction level onto zxing's types, runs zxing's QR
 * encoder and wraps the resulting module matrix. The only state is that matrix, set once by encode
 * through the private constructor.
 */
package com.syrovia.barcode.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.Encoder;
import com.syrovia.barcode.EncodeHintType;
import com.syrovia.barcode.qrcode.common.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import grid.ByteMatrix;

/**
 * Encodes QR codes with zxing's encoder, under the label writers' hint keys.
 */
public final class QrEncoder {
    private final ByteMatrix matrix;

    private QrEncoder(ByteMatrix matrix) {
        this.matrix = matrix;
    }

    public ByteMatrix getMatrix() {
        return matrix;
    }

    /**
     * Absent or null hints are not passed on, and a null map leaves zxing's defaults in place.
     * MARGIN, ERROR_CORRECTION and FORCE_CODE_SET are never copied, so only the level argument
     * sets the correction.
     */
    public static QrEncoder encode(String content, ErrorCorrectionLevel level, Map hints) throws WriterException {
        Map<com.google.zxing.EncodeHintType, Object> zxingHints = new EnumMap<>(com.google.zxing.EncodeHintType.class);
        if (hints != null) {
            putHint(hints, EncodeHintType.CHARACTER_SET, zxingHints, com.google.zxing.EncodeHintType.CHARACTER_SET);
            putHint(hints, EncodeHintType.QRCODE_VERSION, zxingHints, com.google.zxing.EncodeHintType.QR_VERSION);
            // zxing's segmenting encoder picks its own version: a requested version takes precedence.
            if (!zxingHints.containsKey(com.google.zxing.EncodeHintType.QR_VERSION)) {
                putHint(hints, EncodeHintType.ENCODING_SEGMENT, zxingHints, com.google.zxing.EncodeHintType.QR_COMPACT);
            }
        }
        // Relies on the two enums sharing constant names; zxing's level enum has L, M, Q and H as
        // well.
        com.google.zxing.qrcode.decoder.ErrorCorrectionLevel zxingLevel =
                com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.valueOf(level.name());
        return new QrEncoder(new ByteMatrix(Encoder.encode(content, zxingLevel, zxingHints).getMatrix()));
    }

    private static void putHint(Map hints, EncodeHintType key, Map<com.google.zxing.EncodeHintType, Object> to,
                                com.google.zxing.EncodeHintType toKey) {
        Object value = hints.get(key);
        if (value != null) {
            // Every value is stored as its text, so an Integer version 7 becomes "7" and Boolean
            // true becomes "true"; zxing reads these hints through toString.
            to.put(toKey, value.toString());
        }
    }
}
