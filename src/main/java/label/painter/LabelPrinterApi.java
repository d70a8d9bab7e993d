/*
 * Declares the drawing and page-control calls that the JavaScript bridge forwards to. Because it
 * extends PrintData, an implementation is also the page data that is later handed to the printer.
 * Coordinates and sizes are ints; the bridge passes caller values multiplied by 100. Two nested
 * helpers sit beside the contract: one turns integer barcode codes into library formats, and one
 * builds the default implementation around a printer.
 */
package label.painter;

import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;

import printdata.PrintData;

@SuppressWarnings("unused")
public interface LabelPrinterApi extends PrintData {

    /**
     * Maps numeric codes 20 to 30 and 61 to 63 onto the library's barcode enum. Codes 28, 61, 62
     * and 63 all give CODE_128. Any other code falls out of the switch and returns null, so
     * callers must handle null. For example, fromCode(22) gives EAN_13 and fromCode(0) gives null.
     */
    public static abstract class BarcodeFormat {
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
         * Each call builds a new LabelCanvas around the given printer, so separate calls never
         * share drawing state.
         */
        public static LabelPrinterApi create(IDzPrinter printer) {
            return new LabelCanvas(printer);
        }
    }

    /**
     * The bridge reads a return value of 0 from the int-returning calls below as success and any
     * other value as failure.
     */
    public abstract int fillEllipse(int x, int y, int width, int height);

    public abstract int drawTextBlock(String text, int x, int y, int width, int height, int fontHeight, int lineSpace);

    public abstract int drawImageStreamDefault(InputStream is, int x, int y, int width, int height);

    public abstract int getOffsetMode();

    public abstract int setHorizontalAlign(int align);

    public abstract int drawImageStream(InputStream is, int x, int y, int width, int height, int threshold);

    public abstract int drawImageStreamAt(InputStream is, int x, int y);

    public abstract int drawQuad(int x1, int y1, int x2, int y2, int lineWidth, int dash1, int dash2, int dash3, int dash4);

    public abstract void setDpi(int dpi);

    public abstract int drawRoundRectFrame(int x, int y, int width, int height, int arcWidth, int arcHeight, int lineWidth);

    public abstract int getTextRotation();

    public abstract int drawEllipseFrame(int x, int y, int width, int height, int lineWidth);

    public abstract int drawLineSegment(int x1, int y1, int x2, int y2, int lineWidth);

    public abstract void setAttribute(String name, Object value);

    public abstract int drawQrCode(String value, int x, int y, int width, int height);

    public abstract int drawPolyline(int x1, int y1, int x2, int y2, int lineWidth, int dash1, int dash2);

    public abstract int setVerticalAlign(int align);

    public abstract int drawFilledCircle(int x, int y, int diameter);

    public abstract int drawPolylinePoints(int sx, int sy, int ex, int ey, int width, int[] opts, int segmentCount);

    public abstract int drawImageFile(String path, int x, int y);

    public abstract int drawImageFileSized(String path, int x, int y, int width, int height);

    public abstract int setTextRotation(int rotation);

    public abstract int fitFontSize(String text, int x, int y, int width, int height, int likelyHeight, float rowSpacing);

    public abstract int resetPage();

    public abstract int drawBarcode(String value, int barcodeType, int x, int y, int width, int height, int textSize);

    public abstract int fillRect(int x, int y, int width, int height);

    public abstract int beginPage();

    public abstract int endPage();

    public abstract int setOffsetMode(int mode);

    public abstract int commitPage();

    public abstract int drawCircleFrame(int x, int y, int diameter, int lineWidth);

    public abstract int drawStyledText(String text, int x, int y, int width, int height, int fontHeight, int lineSpace, float rowHeightRate, boolean showPrefix, boolean autoWrap);

    public abstract int fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public abstract int getHorizontalAlign();

    public abstract void setBackgroundColor(int bgColor);

    public abstract int getVerticalAlign();

    public abstract int drawRectOutline(int x, int y, int width, int height, int lineWidth);

    public abstract int drawTextAutoWrap(String text, int x, int y, int width, int height, int fontHeight, int lineSpace, float rowHeightRate);

    public abstract int drawImageFileFull(String fileName, int x, int y, int width, int height, int threshold);

    public abstract int startPageChecked(int pageWidth, int pageHeight, int pageGap, int pageRotation, int unit, String title);
}
