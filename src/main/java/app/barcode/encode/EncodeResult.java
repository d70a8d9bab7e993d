/*
 * Pairs an encode request with its resulting bit matrix, which is null when encoding failed.
 */
package app.barcode.encode;

import bits.BitMatrix;

public final class EncodeResult {
    public final BarcodeWriter.EncodeRequest options;
    public final BitMatrix matrix;

    public EncodeResult(BarcodeWriter.EncodeRequest options, int x, int y, int width, int height, BitMatrix matrix) {
        this.options = options;
        this.matrix = matrix;
    }
}
