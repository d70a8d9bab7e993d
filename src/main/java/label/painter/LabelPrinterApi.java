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

    public abstract int drawTextBlock(String str, int i, int i2, int i3, int i4, int i5, int i6);

    public abstract int drawImageStreamDefault(InputStream inputStream, int i, int i2, int i3, int i4);

    public abstract int getOffsetMode();

    public abstract int setHorizontalAlign(int i);

    public abstract int drawImageStream(InputStream inputStream, int i, int i2, int i3, int i4, int i5);

    public abstract int drawImageStreamAt(InputStream inputStream, int i, int i2);

    public abstract int drawQuad(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9);

    public abstract void setDpi(int i);

    public abstract int drawRoundRectFrame(int i, int i2, int i3, int i4, int i5, int i6, int i7);

    public abstract int getTextRotation();

    public abstract int drawEllipseFrame(int i, int i2, int i3, int i4, int i5);

    public abstract int drawLineSegment(int i, int i2, int i3, int i4, int i5);

    public abstract void setAttribute(String str, Object obj);

    public abstract int drawQrCode(String str, int i, int i2, int i3, int i4);

    public abstract int drawPolyline(int i, int i2, int i3, int i4, int i5, int i6, int i7);

    public abstract int setVerticalAlign(int i);

    public abstract int drawFilledCircle(int i, int i2, int i3);

    public abstract int drawPolylinePoints(int i, int i2, int i3, int i4, int i5, int[] iArr, int i6);

    public abstract int drawImageFile(String str, int i, int i2);

    public abstract int drawImageFileSized(String str, int i, int i2, int i3, int i4);

    public abstract int setTextRotation(int i);

    public abstract int fitFontSize(String str, int i, int i2, int i3, int i4, int i5, float f2);

    public abstract int resetPage();

    public abstract int drawBarcode(String str, int i, int i2, int i3, int i4, int i5, int i6);

    public abstract int fillRect(int i, int i2, int i3, int i4);

    public abstract int beginPage();

    public abstract int endPage();

    public abstract int setOffsetMode(int i);

    public abstract int commitPage();

    public abstract int drawCircleFrame(int i, int i2, int i3, int i4);

    public abstract int drawStyledText(String str, int i, int i2, int i3, int i4, int i5, int i6, float f2, boolean z, boolean z2);

    public abstract int fillRoundRect(int i, int i2, int i3, int i4, int i5, int i6);

    public abstract int getHorizontalAlign();

    public abstract void setBackgroundColor(int i);

    public abstract int getVerticalAlign();

    public abstract int drawRectOutline(int i, int i2, int i3, int i4, int i5);

    public abstract int drawTextAutoWrap(String str, int i, int i2, int i3, int i4, int i5, int i6, float f2);

    public abstract int drawImageFileFull(String str, int i, int i2, int i3, int i4, int i5);

    public abstract int startPageChecked(int i, int i2, int i3, int i4, int i5, String str);
}
