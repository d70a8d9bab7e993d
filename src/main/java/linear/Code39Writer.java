package linear;

import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.syrovia.barcode.BarcodeFormat;

/**
 * Code 39, with its extended (full ASCII) form and Code 93.
 */
public class Code39Writer extends OneDReader {
    public Code39Writer() {
        this(BarcodeFormat.CODE_39, new com.google.zxing.oned.Code39Writer());
    }

    Code39Writer(BarcodeFormat format, OneDimensionalCodeWriter writer) {
        super(format, writer);
    }

    /** Full ASCII Code 39: characters outside the basic set are written as pairs. */
    public static class ExtendedCode39Writer extends Code39Writer {
        public ExtendedCode39Writer() {
            super(BarcodeFormat.ECODE_39, new com.google.zxing.oned.Code39Writer());
        }
    }

    public static class Code93Writer extends Code39Writer {
        public Code93Writer() {
            super(BarcodeFormat.CODE_93, new com.google.zxing.oned.Code93Writer());
        }
    }
}
