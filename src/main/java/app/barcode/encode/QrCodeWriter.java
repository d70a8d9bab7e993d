/*
 * Encodes text as a QR code. The error correction level and margin are settled at construction
 * from arguments or hints. The content is normalized and given charset and segment hints, and the
 * encoder's byte matrix is then copied into a bit matrix with a clear margin of that many modules
 * on every side. Any exception during encoding yields a result with a null matrix.
 */
package app.barcode.encode;

import android.text.TextUtils;

import bits.BitMatrix;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.barcode.EncodeHintType;
import com.syrovia.barcode.qrcode.common.ErrorCorrectionLevel;
import com.syrovia.barcode.qrcode.encoder.QrEncoder;
import grid.ByteMatrix;

import java.util.Map;

public final class QrCodeWriter extends BarcodeWriter {

    public ErrorCorrectionLevel errorCorrectionLevel;
    public int margin;

    public QrCodeWriter(Map hints) {
        this(null, hints);
    }

    public QrCodeWriter(ErrorCorrectionLevel level, Map hints) {
        super(hints);
        if (level == null) {
            // Without an explicit level, the hint may hold either the level itself or its ordinal;
            // an Integer outside the range of ErrorCorrectionLevel.values() throws
            // ArrayIndexOutOfBoundsException here.
            Object hint = this.hints.get(EncodeHintType.ERROR_CORRECTION);
            if (hint instanceof ErrorCorrectionLevel) {
                level = (ErrorCorrectionLevel) hint;
            } else if (hint instanceof Integer) {
                level = ErrorCorrectionLevel.values()[((Integer) hint).intValue()];
            }
        }
        // With no usable level from either source, the writer uses L.
        if (level == null) {
            level = ErrorCorrectionLevel.L;
        }
        this.errorCorrectionLevel = level;
        // The margin hint is consumed here so the encoder does not apply it again.
        if (this.hints.containsKey(EncodeHintType.MARGIN)) {
            this.margin = ((Integer) this.hints.get(EncodeHintType.MARGIN)).intValue();
            // Removing the key changes the supplied map, or the shared defaultHints when none was
            // given.
            this.hints.remove(EncodeHintType.MARGIN);
            return;
        }
        this.margin = 0;
    }

    @Override
    public final EncodeResult encode(String contents, int width, int height) {
        EncodeRequest request = new EncodeRequest(BarcodeFormat.QR_CODE, normalizeContents(contents));
        try {
            ByteMatrix code = QrEncoder.encode(request.content, this.errorCorrectionLevel, addCharsetHint(request.content)).getMatrix();
            int codeWidth = code.getWidth();
            int codeHeight = code.getHeight();
            // With margin 4 and a 21x21 code, the matrix is 29x29 and code module (0,0) lands at
            // (4,4).
            int w = (this.margin * 2) + codeWidth;
            int h = (this.margin * 2) + codeHeight;
            int scale = Math.max(1, 0 / h);
            int xOffset = this.margin * scale;
            int yOffset = this.margin * scale;
            BitMatrix matrix = new BitMatrix(w * scale, h * scale);
            int y2 = yOffset;
            for (int y = 0; y < codeHeight; y++) {
                int x = xOffset;
                for (int x2 = 0; x2 < codeWidth; x2++) {
                    // Only cells equal to 1 become set modules; every other value stays clear.
                    if (code.get(x2, y) == (byte) 1) {
                        matrix.setRegion(x, y2, scale, scale);
                    }
                    x += scale;
                }
                y2 += scale;
            }
            // The reported width and height count modules and include the margin.
            return new EncodeResult(request, 0, 0, w, h, matrix);
        } catch (Exception e) {
            e.printStackTrace();
            return new EncodeResult(request, 0, 0, 0, 0, null);
        }
    }

    @Override
    public final Map addCharsetHint(String encode) {
        // The base class sets the character set first; segment encoding is switched on afterwards
        // unless a hint already names it.
        super.addCharsetHint(encode);
        if (!this.hints.containsKey(EncodeHintType.ENCODING_SEGMENT)) {
            this.hints.put(EncodeHintType.ENCODING_SEGMENT, Boolean.TRUE);
        }
        return this.hints;
    }

    @Override
    public final String normalizeContents(String contents) {
        if (TextUtils.isEmpty(contents)) {
            // Empty or null text becomes a single space, so the QR encoder always receives at
            // least one character.
            return " ";
        }
        return contents;
    }
}
