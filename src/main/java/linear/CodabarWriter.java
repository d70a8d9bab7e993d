package linear;

import com.syrovia.barcode.BarcodeFormat;

/**
 * Codabar; content without start and stop characters gets A at both ends.
 */
public class CodabarWriter extends OneDReader {
    public CodabarWriter() {
        super(BarcodeFormat.CODABAR, new com.google.zxing.oned.CodaBarWriter());
    }
}
