package linear;

import com.syrovia.barcode.BarcodeFormat;

/**
 * Code 128; a FORCE_CODE_SET hint of "A", "B" or "C" keeps the whole content in that code set.
 */
public class Code128Writer extends OneDReader {
    public Code128Writer() {
        super(BarcodeFormat.CODE_128, new com.google.zxing.oned.Code128Writer());
    }
}
