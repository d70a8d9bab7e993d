package linear;

import com.syrovia.barcode.BarcodeFormat;

/**
 * UPC-A: 11 digits and a check digit, 95 modules; its bars are those of the EAN-13 number with a
 * leading 0.
 */
public class UpcAWriter extends UpcWriter {
    public UpcAWriter() {
        super(BarcodeFormat.UPC_A, new com.google.zxing.oned.EAN13Writer(), 11);
    }

    @Override
    public boolean[] encode(String content) {
        return super.encode("0" + content);
    }
}
