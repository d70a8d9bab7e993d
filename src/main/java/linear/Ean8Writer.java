package linear;

import com.syrovia.barcode.BarcodeFormat;

/**
 * EAN-8: 7 digits and a check digit, 67 modules.
 */
public class Ean8Writer extends UpcWriter {
    public Ean8Writer() {
        super(BarcodeFormat.EAN_8, new com.google.zxing.oned.EAN8Writer(), 7);
    }
}
