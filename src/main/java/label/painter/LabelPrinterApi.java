package label.painter;

import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;

import printdata.PrintData;

/**
 * Drawing calls return an int status. The JS bridge treats 0 as success and anything else as
 * failure. Coordinates and sizes it passes are in hundredths of the caller's units, as produced by
 * toDeviceUnits.
 */
@SuppressWarnings("unused")
public interface LabelPrinterApi extends PrintData {

    public static abstract class BarcodeFormat {
        /**
         * Maps the bridge's numeric barcode format to the barcode type enum. Any code not listed,
         * including 0 and negatives, yields null, so callers must handle a null type.
         */
        public static com.syrovia.barcode.BarcodeFormat fromCode(int format) {
            switch (format) {
                case 29: return com.syrovia.barcode.BarcodeFormat.ISBN;
                case 30: return com.syrovia.barcode.BarcodeFormat.ECODE_39;
                case 20: return com.syrovia.barcode.BarcodeFormat.UPC_A;
                case 21: return com.syrovia.barcode.BarcodeFormat.UPC_E;
                case 22: return com.syrovia.barcode.BarcodeFormat.EAN_13;
                case 23: return com.syrovia.barcode.BarcodeFormat.EAN_8;
                case 26: return com.syrovia.barcode.BarcodeFormat.CODABAR;
                case 25: return com.syrovia.barcode.BarcodeFormat.ITF;
                case 24: return com.syrovia.barcode.BarcodeFormat.CODE_39;
                // Codes 28, 61, 62 and 63 all map to CODE_128, so the mapping cannot be reversed
                // one-to-one.
                case 28:
                case 61:
                case 62:
                case 63: return com.syrovia.barcode.BarcodeFormat.CODE_128;
                case 27: return com.syrovia.barcode.BarcodeFormat.CODE_93;
            }
            return null;
        }
    }

    public static abstract class PrinterCommandsFactory {
        /**
         * Every call builds a fresh LabelCanvas around the given printer, so no instance is shared
         * between bridges.
         */
        public static LabelPrinterApi create(IDzPrinter printer) {
            return new LabelCanvas(printer);
        }
    }

    public abstract int fillEllipse(int i, int i2, int i3, int i4);

    public abstract int drawRichText(String str, int i, int i2, int i3, int i4, int i5, int i6);

    public abstract int drawBitmapStream(InputStream inputStream, int i, int i2, int i3, int i4);

    public abstract int getItemPenAlignment();

    public abstract int setItemHorizontalAlignment(int i);

    public abstract int drawBitmapStreamWithThreshold(InputStream inputStream, int i, int i2, int i3, int i4, int i5);

    public abstract int drawBitmapStreamWithActualSize(InputStream inputStream, int i, int i2);

    public abstract int drawDashLine4(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9);

    public abstract void setDpi(int i);

    public abstract int drawRoundRectangle(int i, int i2, int i3, int i4, int i5, int i6, int i7);

    public abstract int getItemOrientation();

    public abstract int drawEllipse(int i, int i2, int i3, int i4, int i5);

    public abstract int drawLine(int i, int i2, int i3, int i4, int i5);

    public abstract void setDrawParam(String str, Object obj);

    public abstract int drawQrCode(String str, int i, int i2, int i3, int i4);

    public abstract int drawDashLine2(int i, int i2, int i3, int i4, int i5, int i6, int i7);

    public abstract int setItemVerticalAlignment(int i);

    public abstract int fillCircle(int i, int i2, int i3);

    public abstract int drawDashLine(int i, int i2, int i3, int i4, int i5, int[] iArr, int i6);

    public abstract int drawImageWithActualSize(String str, int i, int i2);

    public abstract int drawImage(String str, int i, int i2, int i3, int i4);

    public abstract int setItemOrientation(int i);

    public abstract int measureFontHeight(String str, int i, int i2, int i3, int i4, int i5, float f2);

    public abstract int abortJob();

    public abstract int draw1DBarcode(String str, int i, int i2, int i3, int i4, int i5, int i6);

    public abstract int fillRectangle(int i, int i2, int i3, int i4);

    public abstract int startPage();

    public abstract int endJob();

    public abstract int setItemPenAlignment(int i);

    public abstract int endPage();

    public abstract int drawCircle(int i, int i2, int i3, int i4);

    public abstract int drawTextWithIndent(String str, int i, int i2, int i3, int i4, int i5, int i6, float f2, boolean z, boolean z2);

    public abstract int fillRoundRectangle(int i, int i2, int i3, int i4, int i5, int i6);

    public abstract int getItemHorizontalAlignment();

    public abstract void setBackground(int i);

    public abstract int getItemVerticalAlignment();

    public abstract int drawRectangle(int i, int i2, int i3, int i4, int i5);

    public abstract int drawTextRegular(String str, int i, int i2, int i3, int i4, int i5, int i6, float f2);

    public abstract int drawImageWithThreshold(String str, int i, int i2, int i3, int i4, int i5);

    public abstract int startJob(int i, int i2, int i3, int i4, int i5, String str);
}
