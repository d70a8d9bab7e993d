package linear;

import com.syrovia.barcode.BarcodeFormat;

import app.barcode.encode.BarcodeWriter;

/**
 * EAN-13: 12 digits and a check digit, 95 modules.
 */
public class Ean13Writer extends UpcWriter {
    public Ean13Writer() {
        this(BarcodeFormat.EAN_13);
    }

    Ean13Writer(BarcodeFormat format) {
        super(format, new com.google.zxing.oned.EAN13Writer(), 12);
    }

    /**
     * ISBN as its EAN-13 (Bookland) number: a 10-digit ISBN becomes 978, its first nine digits and
     * a new check digit.
     */
    public static class IsbnWriter extends Ean13Writer {
        public IsbnWriter() {
            super(BarcodeFormat.ISBN);
        }

        @Override
        public BarcodeWriter.EncodeRequest createRequest(String content) {
            if (content.length() == 10 && isDigits(content.substring(0, 9))) {
                return super.createRequest("978" + content.substring(0, 9));
            }
            return super.createRequest(content);
        }
    }
}
