package linear;

import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEReader;
import com.syrovia.barcode.BarcodeFormat;

import app.barcode.encode.BarcodeWriter;

/**
 * Base of the numeric formats with a GS1 check digit: content of dataLength digits gets its check
 * digit appended, so the request holds the full number that the label prints.
 */
public abstract class UpcWriter extends OneDReader {
    private final int dataLength;

    protected UpcWriter(BarcodeFormat format, OneDimensionalCodeWriter writer, int dataLength) {
        super(format, writer);
        this.dataLength = dataLength;
    }

    @Override
    public BarcodeWriter.EncodeRequest createRequest(String content) {
        BarcodeWriter.EncodeRequest request = super.createRequest(content);
        if (content.length() != dataLength || !isDigits(content)) {
            return request;
        }
        return new BarcodeWriter.EncodeRequest(request, content + checkDigit(checkedDigits(content)), false);
    }

    /** The digits the check digit is computed over. */
    protected String checkedDigits(String data) {
        return data;
    }

    static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return !s.isEmpty();
    }

    /** GS1 modulo 10: weights 3 and 1 from the rightmost data digit. */
    static int checkDigit(String data) {
        int sum = 0;
        for (int i = data.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (data.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10;
    }

    /** UPC-E: number system 0 or 1 and six digits; the check digit is that of its UPC-A form. */
    public static class UpcEWriter extends UpcWriter {
        public UpcEWriter() {
            super(BarcodeFormat.UPC_E, new com.google.zxing.oned.UPCEWriter(), 7);
        }

        @Override
        protected String checkedDigits(String data) {
            return UPCEReader.convertUPCEtoUPCA(data);
        }
    }
}
