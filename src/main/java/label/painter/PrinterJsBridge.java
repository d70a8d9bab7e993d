/*
 * Exposes label printing to JavaScript through @JavascriptInterface methods. Drawing calls take
 * sizes in caller units, scale them by 100 with toDeviceUnits, forward them to one LabelPrinterApi
 * object and report success when the result is 0. Discovery, connection and state queries go to
 * the IDzPrinter instance. startJob resets item settings and opens a page; drawing and page calls
 * accumulate on the commands object; commitJob ends it and passes that same object to printPages.
 * Both fields are set once in the constructor, so every call on one bridge shares the same drawing
 * state and printer.
 */
package label.painter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import sdkinit.SdkInitializer;

@SuppressWarnings({"unused", "CanBeFinal"})
public class PrinterJsBridge {

    // Accumulates pages and item settings such as alignment, rotation and offset mode between
    // JavaScript calls. It is also the page source given to printPages.
    public final LabelPrinterApi commands;
    public final IDzPrinter printer;

    // Adds no methods to the printer listener. It only gives the constructor a named callback type
    // to pass to printer.init.
    public interface PrinterCallback  extends IDzPrinter.Listener {

    }

    // Both factories pass a null printer, so the constructor always fetches the printer from
    // IDzPrinter.Printers using the bundle.
    public static abstract class PrinterJsBridgeFactory {
        public static PrinterJsBridge create(Bundle bundle, PrinterCallback callback) {
            return new PrinterJsBridge(null, bundle, callback);
        }

        public static PrinterJsBridge createWithoutBundle(PrinterCallback callback) {
            return create(null, callback);
        }
    }

    // SdkInitializer runs before any printer lookup. The commands object is built around the
    // resolved printer before init is called, so the callback is registered only after drawing is
    // ready.
    public PrinterJsBridge(IDzPrinter printer, Bundle captureActivity, PrinterCallback printerCallback) {
        SdkInitializer.initialize();
        if (printer == null) {
            printer = IDzPrinter.Printers.getInstance(captureActivity);
        }
        this.printer = printer;
        this.commands = LabelPrinterApi.PrinterCommandsFactory.create(printer);
        // The DPI is applied only when the bundle carries PRINT_DPI. A null bundle or a missing
        // key leaves the implementation's own setting in place.
        if (captureActivity != null && captureActivity.containsKey("PRINT_DPI")) {
            commands.setDpi(captureActivity.getInt("PRINT_DPI"));
        }
        printer.init(null, printerCallback);
    }

    public List getPrintItems() {
        return commands.getPages();
    }

    public IDzPrinter.PrinterInfo getPrinterInfo() {
        return printer.getPrinterInfo();
    }

    public IDzPrinter.PrinterState getPrinterState() {
        return this.printer.getPrinterState();
    }


    // Scales by 100 and truncates toward zero. For example, 2.5 becomes 250 and 0.009 becomes 0,
    // so values below 0.01 vanish.
    public static int toDeviceUnits(double d) {
        return (int) (d * 100.0d);
    }

    @JavascriptInterface
    public void abortJob() {
        // Works only on the drawing object and leaves the printer alone. cancel is the call that
        // goes to the printer.
        commands.resetPage();
    }

    @JavascriptInterface
    public void cancel() {
        printer.cancel();
    }

    @JavascriptInterface
    public void closePrinter() {
        printer.disconnect();
    }

    @JavascriptInterface
    public boolean commitJob() {
        return commitWithOptions(null);
    }

    public boolean commitWithOptions(Bundle options) {
        // The job is ended before its pages are passed on, and that result is ignored. The
        // returned boolean comes only from the printer call.
        commands.endPage();
        return printer.printPages(commands, options);
    }

    public boolean isConnected() {
        return isPrinterOpened();
    }

    @JavascriptInterface
    public boolean draw1DBarcode(String codeText, int barcodeFormat, double x, double y, double width, double height, double barWidth) {
        // The barcode format code is forwarded as a raw int. barWidth is scaled and goes into the
        // interface's textSize position.
        return 0 == commands.drawBarcode(codeText, barcodeFormat, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(barWidth));
    }

    @JavascriptInterface
    public boolean draw2DQRCode(String codeText, double x, double y, double width) {
        // The width is passed as both width and height, so the QR code is always square.
        return 0 == commands.drawQrCode(codeText, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(width));
    }

    @JavascriptInterface
    public boolean drawBitmapStream(InputStream inputStream, double x, double y, double width, double height) {
        return 0 == commands.drawImageStreamDefault(inputStream, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height));
    }

    @JavascriptInterface
    public boolean drawBitmapStreamWithActualSize(InputStream inputStream, double x, double y) {
        return 0 == commands.drawImageStreamAt(inputStream, toDeviceUnits(x), toDeviceUnits(y));
    }

    @JavascriptInterface
    public boolean drawBitmapStreamWithThreshold(InputStream inputStream, double x, double y, double width, double height, int i) {
        return 0 == commands.drawImageStream(inputStream, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), i);
    }

    @JavascriptInterface
    public boolean drawCircle(double x, double y, double width, double height) {
        // x and y are taken as the centre and width as the radius. The frame starts at the centre
        // minus the radius and has a diameter of twice the radius, while height is passed as the
        // line width. For example, x=10, y=10, width=3 gives 700, 700 and a diameter of 600.
        return 0 == commands.drawCircleFrame(toDeviceUnits(x-width), toDeviceUnits(y-width), toDeviceUnits(2*width), toDeviceUnits(height));
    }

    @JavascriptInterface
    public boolean drawDashLine(double x, double y, double width, double height, double lineSpace, double[] pattern, int lineNum) {
        // A null pattern returns false before anything is drawn. An empty pattern passes through
        // as an empty array.
        if(pattern==null) {
            return false;
        }
        int len = pattern.length;
        int[] in = new int[len];
        // Each dash length is scaled on its own. lineNum is passed unscaled as the segment count.
        for (int i=0;i<len;i++) {
            in[i] = toDeviceUnits(pattern[i]);
        }
        return 0 == commands.drawPolylinePoints(toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(lineSpace), in, lineNum);
    }

    @JavascriptInterface
    public boolean drawDashLine2(double startX, double startY, double endX, double endY, double lineSize, double lineGap, double lineSpace) {
        return 0 == commands.drawPolyline(toDeviceUnits(startX), toDeviceUnits(startY), toDeviceUnits(endX), toDeviceUnits(endY), toDeviceUnits(lineSize), toDeviceUnits(lineGap), toDeviceUnits(lineSpace));
    }

    @JavascriptInterface
    public boolean drawDashLine4(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double lineSpace) {
        return 0 == commands.drawQuad(toDeviceUnits(x1), toDeviceUnits(y1), toDeviceUnits(x2), toDeviceUnits(y2), toDeviceUnits(x3), toDeviceUnits(y3), toDeviceUnits(x4), toDeviceUnits(y4), toDeviceUnits(lineSpace));
    }

    @JavascriptInterface
    public boolean drawEllipse(double x, double y, double width, double height, double lineSpace) {
        return 0 == commands.drawEllipseFrame(toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(lineSpace));
    }

    @JavascriptInterface
    public boolean drawImage(String path, double x, double y, double width, double height) {
        return 0 == commands.drawImageFileSized(path, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height));
    }

    @JavascriptInterface
    public boolean drawImageWithActualSize(String path, double x, double y) {
        return 0 == commands.drawImageFile(path, toDeviceUnits(x), toDeviceUnits(y));
    }

    @JavascriptInterface
    public boolean drawImageWithThreshold(String path, double x, double y, double width, double height, int i) {
        return 0 == commands.drawImageFileFull(path, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), i);
    }

    @JavascriptInterface
    public boolean drawLine(double startX, double startY, double endX, double endY, double lineSpace) {
        return 0 == commands.drawLineSegment(toDeviceUnits(startX), toDeviceUnits(startY), toDeviceUnits(endX), toDeviceUnits(endY), toDeviceUnits(lineSpace));
    }

    @JavascriptInterface
    public boolean drawRectangle(double x, double y, double width, double height, double lineSpace) {
        return 0 == commands.drawRectOutline(toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(lineSpace));
    }

    @JavascriptInterface
    public boolean drawRichText(String richText, double x, double y, double width, double height, double fontSize, int alignment) {
        return 0 == commands.drawTextBlock(richText,toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(fontSize), alignment);
    }

    @JavascriptInterface
    public boolean drawRoundRectangle(double x, double y, double width, double height, double lineNum, double lineWidth, double lineGap) {
        return 0 == commands.drawRoundRectFrame(toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(lineNum), toDeviceUnits(lineWidth), toDeviceUnits(lineGap));
    }

    @JavascriptInterface
    public boolean drawText(String text, double x, double y, double width, double height, double fontSize) {
        // Uses alignment 0 and a font scale height of 0.
        return drawTextRegular(text, x, y, width, height, fontSize, 0, 0.0f);
    }

    @JavascriptInterface
    public boolean drawTextRegular(String text, double x, double y, double width, double height, double fontSize, int alignment, float fontScaleHeight) {
        return 0 == commands.drawTextAutoWrap(text, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(fontSize), alignment, fontScaleHeight);
    }

    @JavascriptInterface
    public boolean drawTextWithIndent(String text, double x, double y, double width, double height, double fontSize, int alignment, float indentSize) {
        // Both trailing flags are fixed to true, so this variant always sets the prefix flag and
        // wraps automatically.
        return 0 == commands.drawStyledText(text, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(fontSize), alignment, indentSize, true, true);
    }

    @JavascriptInterface
    public boolean drawTextWithScale(String text, double x, double y, double width, double height, double fontSize, int alignment, float indentSize, boolean disableThaiDraw) {
        // disableThaiDraw fills the showPrefix position and autoWrap is always false.
        return 0 == commands.drawStyledText(text, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(fontSize), alignment, indentSize, disableThaiDraw, false);
    }

    @JavascriptInterface
    public void endJob() {
        // endJob ends the job through endPage, whereas the JavaScript endPage below finishes one
        // page through commitPage.
        commands.endPage();
    }

    @JavascriptInterface
    public void endPage() {
        commands.commitPage();
    }

    @JavascriptInterface
    public boolean fillCircle(double x, double y, double diameter) {
        // The value named diameter is used as a radius, the same way as in drawCircle. For
        // example, x=5, diameter=2 gives a left edge of 300 and a size of 400.
        return 0 == commands.drawFilledCircle(toDeviceUnits(x-diameter), toDeviceUnits(y-diameter), toDeviceUnits(diameter*2.0));
    }

    @JavascriptInterface
    public boolean fillEllipse(double x, double y, double width, double lineGap) {
        return 0 == commands.fillEllipse(toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(lineGap));
    }

    @JavascriptInterface
    public boolean fillRectangle(double x, double y, double width, double lineGap) {
        return 0 == commands.fillRect(toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(lineGap));
    }

    @JavascriptInterface
    public boolean fillRoundRectangle(double x, double y, double width, double height, double lineNum, double lineWidth) {
        return 0 == commands.fillRoundRect(toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(lineNum), toDeviceUnits(lineWidth));
    }

    @JavascriptInterface
    public String getAllPrinters(String firstPrinter) {
        List printerList = IDzPrinter.Printers.list(firstPrinter);
        String printers = "";
        // Returning early also keeps substring(1) from being called on an empty string.
        if(printerList==null || printerList.isEmpty()) {
            return "";
        }
        Iterator it = printerList.iterator();
        while (it.hasNext()) {
            IDzPrinter.PrinterDevice name = (IDzPrinter.PrinterDevice) it.next();
            printers = printers + "," + name.name;
        }

        // Each name was prefixed with a comma, so removing the first character leaves a comma
        // list. For example, the names A and B build ",A,B", which becomes "A,B".
        return printers.substring(1);
    }

    @JavascriptInterface
    public String getFirstPrinter(String printerName) {
        IDzPrinter.PrinterDevice firstPrinter = findPrinter(printerName);
        if(firstPrinter==null) {
            return "";
        }
        return firstPrinter.name;
    }

    @JavascriptInterface
    public int getItemHorizontalAlignment() {
        return commands.getHorizontalAlign();
    }

    @JavascriptInterface
    public int getItemOrientation() {
        return commands.getTextRotation();
    }

    @JavascriptInterface
    public int getItemPenAlignment() {
        return commands.getOffsetMode();
    }

    @JavascriptInterface
    public int getItemVerticalAlignment() {
        return commands.getVerticalAlign();
    }

    @JavascriptInterface
    public String getPrinterName() {
        IDzPrinter.PrinterInfo info = printer.getPrinterInfo();
        if(info==null) {
            return "";
        }
        return info.deviceName;
    }

    // A null or empty name picks the first printer in the list. Otherwise names are matched
    // exactly against the name, and the first list entry that matches wins, whatever the order of the
    // names. Returns null for a null or empty list or when nothing matches.
    public final IDzPrinter.PrinterDevice findPrinterByName(String printerName) {
        List printers = this.printer.getDiscoveredPrinters();
        if (printers==null || printers.size()==0) {
            return null;
        }
        if (TextUtils.isEmpty(printerName)) {
            return (IDzPrinter.PrinterDevice) printers.get(0);
        }
        // several names may be given, separated by ';'
        List nameList = Arrays.asList(printerName.split(";"));
        for (IDzPrinter.PrinterDevice item : (List<IDzPrinter.PrinterDevice>) printers) {
            if (item!=null && nameList.contains(item.name)) {
                return item;
            }
        }
        return null;
    }

    public IDzPrinter.PrinterDevice findPrinter(String printerName) {
        // Only when no listed printer matches does it fall back to IDzPrinter.Printers.find with the same
        // name.
        IDzPrinter.PrinterDevice itemByName = this.findPrinterByName(printerName);
        if (itemByName!=null) {
            return itemByName;
        }
        return IDzPrinter.Printers.find(printerName);
    }

    public boolean openPrinterEntry(IDzPrinter.PrinterDevice entry) {
        return this.printer.connect(entry);
    }

    @JavascriptInterface
    public boolean isPrinterOpened() {
        // Only Disconnected and Connecting count as closed. Every other state counts as open.
        switch (this.printer.getPrinterState()) {
            case Disconnected:
            case Connecting:
                return false;
            default:return true;
        }
    }

    @JavascriptInterface
    public boolean isPrinterSupported(String printerName, String deviceName) {
        return IDzPrinter.Printers.matchesName(printerName, deviceName);
    }

    public boolean printBitmap(Bitmap bitmap, Bundle bundle) {
        return this.printer.print(bitmap, bundle);
    }

    public void resetPrinter() {
        printer.cancelTasks(131072);
    }

    @JavascriptInterface
    public double measureFontHeight(String text, double x, double y, double width, double height, double fontSize, float scaleX) {
        // The reverse of toDeviceUnits: a result of 1250 comes back as 12.5. scaleX fills the
        // rowSpacing position.
        return ((double) commands.fitFontSize(text, toDeviceUnits(x), toDeviceUnits(y), toDeviceUnits(width), toDeviceUnits(height), toDeviceUnits(fontSize), scaleX)) / 100.0d;
    }

    @JavascriptInterface
    public boolean openPrinter(String printerName) {

        IDzPrinter.PrinterDevice entry = findPrinter(printerName);
        // When no printer is found, the short-circuit returns false without calling connect.
        return entry!=null && openPrinterEntry(entry);
    }

    @JavascriptInterface
    public boolean openPrinterSync(String printerName) {

        IDzPrinter.PrinterDevice entry = findPrinter(printerName);
        // The same lookup as openPrinter, but it connects through the blocking connectSync.
        return entry!=null && printer.connectSync(entry);
    }

    @JavascriptInterface
    public void quit() {
        printer.quit();
    }

    @JavascriptInterface
    public boolean reopenPrinter() {
        return printer.reconnect();
    }

    @JavascriptInterface
    public boolean reopenPrinterSync() {
        return printer.reconnectSync();
    }

    @JavascriptInterface
    public void setBackground(int i) {
        commands.setBackgroundColor(i);
    }

    @JavascriptInterface
    public void setDrawParam(String name, Object value) {
        commands.setAttribute(name, value);
    }

    @JavascriptInterface
    public void setItemHorizontalAlignment(int alignment) {
        commands.setHorizontalAlign(alignment);
    }

    @JavascriptInterface
    public void setItemOrientation(int orientation) {
        commands.setTextRotation(orientation);
    }

    @JavascriptInterface
    public void setItemPenAlignment(int penAlignment) {
        commands.setOffsetMode(penAlignment);
    }

    @JavascriptInterface
    public void setItemVerticalAlignment(int alignment) {
        commands.setVerticalAlign(alignment);
    }

    @JavascriptInterface
    public boolean startJob(double width, double height, int density) {
        // Rotation, both alignments and the offset mode go back to 0, so settings from an earlier
        // job do not carry over.
        commands.setTextRotation(0);
        commands.setHorizontalAlign(0);
        commands.setVerticalAlign(0);
        commands.setOffsetMode(0);
        // Gap 0, unit 1 and a null title are fixed here. density fills the interface's
        // pageRotation position.
        return 0 == commands.startPageChecked(toDeviceUnits(width), toDeviceUnits(height), 0, density, 1, null);
    }

    @JavascriptInterface
    public boolean startPage() {
        return 0 == commands.beginPage();
    }
}
