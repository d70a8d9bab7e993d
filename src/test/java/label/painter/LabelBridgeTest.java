/*
 * Exercises PrinterJsBridge as a page would use it. Each test starts a 40 by 20 mm job, draws
 * through the bridge, ends the job and counts black dots on the rendered page bitmap inside
 * millimetre rectangles. The tests cover the page and job lifecycle, text styles, 1D barcodes and
 * QR codes, images from files, a local web server and streams, and shapes and item settings. A
 * final test covers printer lookup, opening, printing, closing and reopening over the socket that
 * LabelHost's PrinterHost provides. LabelHost is stopped after each test, which stops its web
 * server and quits the driver.
 */
package label.painter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrinterHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LabelHost host;
    private PrinterJsBridge bridge;

    @Before
    public void start() {
        host = new LabelHost();
        // Creates the bridge without a bundle, with LabelHost as its callback.
        bridge = PrinterJsBridge.PrinterJsBridgeFactory.createWithoutBundle(host);
        // At 8 dots per millimetre, a 40 by 20 mm job gives a page 320 dots wide, which the width
        // check below expects.
        assertTrue(bridge.startJob(40, 20, 0));
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Ends the job and gives its first page. */
    private Bitmap page() {
        // Ends the job, so any drawing after this needs a new startJob.
        bridge.endJob();
        return (Bitmap) bridge.getPrintItems().get(0);
    }

    /** Black dots in the rectangle, in millimetres (8 dots a millimetre at 203 dpi). */
    private static int black(Bitmap page, double x, double y, double w, double h) {
        int count = 0;
        // Millimetres become dots at 8 per millimetre, clipped to the page. For example, x 20 with
        // w 20 covers px 160 up to 319. A dot counts as black when its red channel is below 128.
        for (int py = (int) (y * 8); py < Math.min(page.getHeight(), (y + h) * 8); py++) {
            for (int px = (int) (x * 8); px < Math.min(page.getWidth(), (x + w) * 8); px++) {
                count += Color.red(page.getPixel(px, py)) < 128 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aJobKeepsEveryPageUntilAborted() {
        assertTrue(bridge.drawText("one", 1, 1, 20, 5, 4));
        bridge.endPage();
        assertTrue(bridge.startPage());
        assertTrue(bridge.drawText("two", 1, 1, 20, 5, 4));
        bridge.endPage();
        bridge.endJob();
        // Both pages are still there and not recycled after endJob.
        List pages = bridge.getPrintItems();
        assertEquals(2, pages.size());
        assertEquals(320, ((Bitmap) pages.get(0)).getWidth());
        assertFalse(((Bitmap) pages.get(0)).isRecycled());
        assertTrue(black((Bitmap) pages.get(0), 0, 0, 20, 6) > 0);

        assertTrue(bridge.startJob(40, 20, 0));
        assertTrue(bridge.drawText("gone", 1, 1, 20, 5, 4));
        // abortJob drops the job's pages, so getPrintItems gives null.
        bridge.abortJob();
        assertNull(bridge.getPrintItems());
    }

    @Test
    public void textInEachStyleAndItsParams() throws Exception {
        assertTrue(bridge.drawText("Plain", 0, 0, 40, 5, 4));
        assertTrue(bridge.drawTextRegular("Bold", 0, 5, 20, 4, 3, 1, 0));
        assertTrue(bridge.drawTextWithScale("Italic", 20, 5, 20, 4, 3, 2, 0, false));
        assertTrue(bridge.drawRichText("Rich", 0, 9, 20, 4, 3, 4));
        // The inverted text drawn with this setting is checked below: more than half of its 20 by
        // 4 mm box, 2560 of 5120 dots, must be black.
        bridge.setDrawParam("FONT_ANTI_COLOR", "true");
        assertTrue(bridge.drawTextWithIndent("Inv", 20, 9, 20, 4, 3, 0, 0));
        bridge.setDrawParam("FONT_ANTI_COLOR", "false");
        // After inverted text, shapes are black again.
        assertTrue(bridge.fillRectangle(0, 14, 5, 5));
        bridge.setDrawParam("FONT_WRAP", "false");
        // With wrapping off, the long text stays in its 5 mm box at x 10 to 15. The check on x 15
        // to 20 below depends on this.
        assertTrue(bridge.drawText("no wrap at all here", 10, 14, 5, 5, 3));
        bridge.setDrawParam("FONT_NAME", "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf");
        assertTrue(bridge.drawText("Mono", 20, 14, 20, 5, 3));
        assertTrue(bridge.measureFontHeight("Fits", 0, 0, 30, 10, 20, 1) > 0);
        // Empty or blank text fails, and so does style value 5.
        assertFalse(bridge.drawText("", 0, 0, 10, 5, 3));
        assertFalse(bridge.drawText("   ", 0, 0, 10, 5, 3));
        assertFalse(bridge.drawTextRegular("bad style", 0, 0, 10, 5, 3, 5, 0));

        Bitmap page = page();
        // The 5 by 5 mm filled square is exactly 40 by 40 = 1600 black dots, which shows that
        // shapes drawn after inverted text are plain black.
        assertEquals(40 * 40, black(page, 0, 14, 5, 5));
        assertTrue(black(page, 20, 9, 20, 4) > 20 * 4 * 64 / 2);
        assertTrue(black(page, 0, 0, 40, 5) > 0);
        assertEquals(0, black(page, 15, 14, 5, 5));
    }

    @Test
    public void barcodesOfEveryFormatWithTheirDigits() {
        // Formats and values pair up by index, and each code is drawn on its own page.
        int[] formats = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 61, 62, 63};
        String[] values = {"03600029145", "0123456", "590123412345", "9638507", "ABC-1", "123456", "A40156B", "CODE93",
                "Label-128", "7115275475", "abc", "ABC", "abc", "123456"};
        for (int i = 0; i < formats.length; i++) {
            assertTrue("format " + formats[i], bridge.draw1DBarcode(values[i], formats[i], 0, 0, 40, 15, 3));
            bridge.endPage();
            bridge.startPage();
        }
        // An empty value fails, and so does a 2 mm height even with a valid value.
        assertFalse(bridge.draw1DBarcode("", 22, 0, 0, 40, 15, 3));
        assertFalse(bridge.draw1DBarcode("123", 22, 0, 0, 40, 2, 3));
        bridge.abortJob();

        // A stretched code starts at its x; EAN-8 digits show on both halves.
        assertTrue(bridge.startJob(40, 20, 0));
        // EAN-8 is stretched from x 10 to 40. No dots appear left of x 10, bars begin at x 10, and
        // the digits under the bars (y 12 to 15) show at x 12 to 24 and x 26 to 38.
        assertTrue(bridge.draw1DBarcode("9638507", 23, 10, 0, 30, 15, 3));
        Bitmap page = page();
        assertEquals(0, black(page, 0, 0, 10, 12));
        assertTrue(black(page, 10, 0, 2, 10) > 0);
        assertTrue(black(page, 12, 12, 12, 3) > 0);
        assertTrue(black(page, 26, 12, 12, 3) > 0);
    }

    @Test
    public void qrCodeAtTheRequestedVersion() throws Exception {
        // Version and error correction are set before the code is drawn. The whole page must then
        // decode with ZXing back to the same text.
        bridge.setDrawParam("QRCODE_VERSION", "6");
        bridge.setDrawParam("ERROR_CORRECTION", "3");
        assertTrue(bridge.draw2DQRCode("label-42", 2, 2, 16));
        assertFalse(bridge.draw2DQRCode("", 2, 2, 16));
        Bitmap page = page();
        // The ARGB pixels go straight into RGBLuminanceSource for decoding.
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(page.getWidth(), page.getHeight(), pixels)))).getText();
        assertEquals("label-42", text);
    }

    @Test
    public void imagesFromFilesUrlsAndStreams() throws Exception {
        // Starts the local server first, because the URL draw below uses its base address.
        String web = host.serve();
        File picture = LabelHost.pictureFile(folder.getRoot());
        assertTrue(bridge.drawImage(picture.getPath(), 0, 0, 10, 7));
        assertTrue(bridge.drawImageWithActualSize(picture.getPath(), 10, 0));
        assertTrue(bridge.drawImageWithThreshold(web + "picture.png", 20, 0, 10, 7, 128));
        try (FileInputStream in = new FileInputStream(picture)) {
            assertTrue(bridge.drawBitmapStream(in, 0, 10, 10, 7));
        }
        try (FileInputStream in = new FileInputStream(picture)) {
            assertTrue(bridge.drawBitmapStreamWithThreshold(in, 10, 10, 10, 7, 128));
        }
        try (FileInputStream in = new FileInputStream(picture)) {
            assertTrue(bridge.drawBitmapStreamWithActualSize(in, 30, 10));
        }
        // A missing file fails. A missing URL gets a 404 and must fail in under 10 seconds of wall
        // time.
        assertFalse(bridge.drawImage(new File(folder.getRoot(), "missing.png").getPath(), 0, 0, 10, 7));
        long before = System.nanoTime();
        assertFalse(bridge.drawImage(web + "missing.png", 0, 0, 10, 7));
        assertTrue(System.nanoTime() - before < 10_000_000_000L);
        Bitmap page = page();
        // Each probe rectangle overlaps the picture's black square both when the picture is scaled
        // to 10 by 7 mm and at its actual size of 60 by 40 dots, which is 7.5 by 5 mm.
        for (double[] at : new double[][] {{0, 0}, {10, 0}, {20, 0}, {0, 10}, {10, 10}, {30, 10}}) {
            assertTrue(black(page, at[0] + 2, at[1] + 1.5, 5, 3) > 0);
        }
    }

    @Test
    public void linesAndShapes() throws Exception {
        assertTrue(bridge.drawLine(0, 1, 40, 1, 0.5));
        assertTrue(bridge.drawDashLine(0, 3, 40, 3, 0.5, new double[] {1, 1}, 2));
        // A null dash pattern fails.
        assertFalse(bridge.drawDashLine(0, 3, 40, 3, 0.5, null, 2));
        // Only the first two entries are used; all zero, they draw nothing.
        CompletableFuture<Boolean> zeros = CompletableFuture.supplyAsync(
                () -> bridge.drawDashLine(0, 3, 40, 3, 0.5, new double[] {0, 0, 1}, 2));
        assertFalse(zeros.get(5, TimeUnit.SECONDS));
        assertTrue(bridge.drawDashLine2(0, 5, 40, 5, 0.5, 1, 1));
        assertTrue(bridge.drawDashLine4(0, 7, 40, 7, 0, 0, 0, 0, 0.5));
        assertTrue(bridge.drawRectangle(0, 9, 6, 6, 0.3));
        assertTrue(bridge.fillRectangle(7, 9, 6, 6));
        assertTrue(bridge.drawRoundRectangle(14, 9, 6, 6, 1, 1, 0.3));
        assertTrue(bridge.fillRoundRectangle(21, 9, 6, 6, 1, 1));
        assertTrue(bridge.drawEllipse(28, 9, 6, 6, 0.3));
        assertTrue(bridge.fillEllipse(34, 9, 6, 6));
        assertTrue(bridge.drawCircle(3, 18, 1.5, 0.3));
        assertTrue(bridge.fillCircle(8, 18, 1.5));
        // A negative width fails.
        assertFalse(bridge.fillRectangle(0, 0, -1, 5));
        Bitmap page = page();
        // Measures 1 mm bands around the solid line at y 1 and the 1-on 1-off dashed line at y 5.
        // The solid line must exceed 300 dots, and the dashes must come to between a quarter and
        // three quarters of that.
        int solid = black(page, 0, 0.5, 40, 1);
        int dashes = black(page, 0, 4.5, 40, 1);
        assertTrue(solid > 300);
        assertTrue(dashes > solid / 4 && dashes < solid * 3 / 4);
        // The filled 6 by 6 mm square is 48 by 48 = 2304 dots, give or take 100. Inside the
        // outlined square, at x 2 to 4 and y 11 to 13, there must be no dots.
        assertEquals(6 * 6 * 64, black(page, 7, 9, 6, 6), 100);
        assertTrue(black(page, 2, 11, 2, 2) == 0);
        assertTrue(black(page, 7.5, 17.5, 1, 1) > 0);
    }

    @Test
    public void itemSettingsApplyToLaterItems() {
        // Values set before startPage can be read back. The black background chosen here is set
        // before the page starts.
        bridge.setItemOrientation(90);
        bridge.setItemHorizontalAlignment(2);
        bridge.setItemVerticalAlignment(1);
        bridge.setItemPenAlignment(1);
        assertEquals(90, bridge.getItemOrientation());
        assertEquals(2, bridge.getItemHorizontalAlignment());
        assertEquals(1, bridge.getItemVerticalAlignment());
        assertEquals(1, bridge.getItemPenAlignment());
        bridge.setBackground(Color.BLACK);
        assertTrue(bridge.startPage());
        bridge.setItemOrientation(0);
        bridge.setItemHorizontalAlignment(2);
        bridge.setBackground(Color.WHITE);
        assertTrue(bridge.drawText("R", 0, 0, 40, 6, 5));
        Bitmap page = page();
        assertTrue(black(page, 30, 0, 10, 6) > 0);
        // The band at x 0 to 20 and y 0 to 6 must be fully black, 20 * 6 * 64 = 7680 dots, even
        // though white was set after startPage.
        assertEquals(0, black(page, 0, 0, 20, 6) - 20 * 6 * 64, 0);
        // A new job resets the orientation to 0.
        assertTrue(bridge.startJob(40, 20, 0));
        assertEquals(0, bridge.getItemOrientation());
    }

    @Test
    public void printerLookupOpenCloseAndPrint() throws Exception {
        // The single bonded SPP printer is the only name found. Names that do not match give ""
        // and cannot be opened, and isPrinterSupported follows the name rules.
        assertEquals(PrinterHost.SPP_NAME, bridge.getAllPrinters(null));
        assertEquals(PrinterHost.SPP_NAME, bridge.getFirstPrinter(PrinterHost.SPP_NAME));
        assertEquals("", bridge.getFirstPrinter("Other-105912345"));
        assertFalse(bridge.openPrinter("Other-105912345"));
        assertTrue(bridge.isPrinterSupported("", PrinterHost.SPP_NAME));
        assertFalse(bridge.isPrinterSupported("", "Phone"));

        // openPrinter returns before the link is up, so opening is awaited.
        assertTrue(bridge.openPrinter(PrinterHost.SPP_NAME));
        assertTrue(PrinterHost.await(bridge::isPrinterOpened, 10000));
        assertTrue(bridge.isConnected());
        assertEquals(PrinterHost.SPP_NAME, bridge.getPrinterName());

        assertTrue(bridge.drawText("Printed", 1, 1, 30, 6, 5));
        // Each print counts as done only once the printer has received the page.
        assertTrue(bridge.commitJob());
        assertTrue(PrinterHost.await(() -> host.printerHost.printer.pages().size() == 1, 20000));
        assertTrue(bridge.printBitmap(LabelHost.picture(), null));
        assertTrue(PrinterHost.await(() -> host.printerHost.printer.pages().size() == 2, 20000));
        bridge.cancel();
        bridge.resetPrinter();

        bridge.closePrinter();
        assertTrue(PrinterHost.await(() -> !bridge.isPrinterOpened(), 5000));
        // After closing, a fresh socket is needed before reopenPrinter can connect again.
        host.printerHost.newLink();
        assertTrue(bridge.reopenPrinter());
        assertTrue(PrinterHost.await(bridge::isPrinterOpened, 10000));
        bridge.quit();
        // Quitting ends asynchronously, so the end of initialization is awaited.
        assertTrue(PrinterHost.await(() -> !bridge.printer.isInitialized(), 2000));
    }
}
