/*
 * Prints a sample two-page 48 by 30 mm label from start to finish. LabelHost supplies the bonded
 * printer and the image server, and the bridge finds and opens the printer by name. The first page
 * holds text styles, an EAN barcode and a QR code. The second holds images, lines, shapes and
 * turned text. commitJob sends both pages, and the test waits until the printer has received two.
 * The printer name and the page file paths are written to standard output. The host is stopped in
 * finally, so the server and driver end even when an assertion fails.
 */
package label.painter;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrinterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Plays a web page that uses the label SDK: it builds the bridge as a page's host does, opens the
 * stand-in printer by name, draws a two-page label and commits the job. The stand-in writes the
 * printed pages to target/label-pages. Run: mvn -q test -Dtest=LabelExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelExample {
    @Test
    public void printATwoPageLabel() throws Exception {
        LabelHost host = new LabelHost();
        File out = new File("target/label-pages");
        // Set before any printing, so every received page is written into this folder.
        host.printerHost.printer.pngFolder = out;
        String web = host.serve();
        // The same picture is drawn from its file and also fetched by URL from the local server.
        File picture = LabelHost.pictureFile(new File("target"));
        try {
            PrinterJsBridge bridge = PrinterJsBridge.PrinterJsBridgeFactory.createWithoutBundle(host);
            String name = bridge.getFirstPrinter(PrinterHost.SPP_NAME);
            System.out.println("printer: " + name);
            assertTrue(bridge.openPrinter(name));
            // openPrinter returns at once, so the connection is awaited before drawing.
            assertTrue(PrinterHost.await(bridge::isPrinterOpened, 10000));

            bridge.startJob(48, 30, 0);
            bridge.startPage();
            bridge.drawText("Label SDK 标签", 1, 1, 46, 5, 4);
            bridge.drawTextRegular("Bold", 1, 6, 15, 4, 3, 1, 0);
            bridge.drawTextRegular("Italic", 16, 6, 15, 4, 3, 2, 0);
            bridge.drawTextRegular("Under", 31, 6, 16, 4, 3, 4, 0);
            bridge.setDrawParam("FONT_ANTI_COLOR", "true");
            bridge.drawTextWithIndent("Inverted", 1, 11, 22, 4, 3, 0, 0);
            // Inversion is turned off again so the later items print black on white.
            bridge.setDrawParam("FONT_ANTI_COLOR", "false");
            bridge.drawRichText("Rich text wraps over lines", 24, 11, 23, 8, 2.5, 0);
            bridge.draw1DBarcode("590123412345", 22, 1, 16, 30, 13, 3);
            // Error correction is set just before the QR code that uses it.
            bridge.setDrawParam("ERROR_CORRECTION", "1");
            bridge.draw2DQRCode("https://example.com/label", 33, 16, 13);
            bridge.endPage();

            bridge.startPage();
            bridge.drawImage(picture.getPath(), 1, 1, 15, 10);
            bridge.drawImageWithThreshold(web + "picture.png", 17, 1, 15, 10, 128);
            bridge.drawLine(1, 13, 47, 13, 0.3);
            bridge.drawDashLine2(1, 15, 47, 15, 0.3, 1, 1);
            bridge.drawRectangle(1, 17, 10, 8, 0.3);
            bridge.fillRectangle(12, 17, 8, 8);
            bridge.drawRoundRectangle(21, 17, 10, 8, 1, 1, 0.3);
            bridge.drawEllipse(32, 17, 8, 8, 0.3);
            bridge.fillCircle(44, 21, 3);
            // The 90 degree turn is used for this one text item and then set back to 0, so it does
            // not carry over to later items in the job.
            bridge.setItemOrientation(90);
            bridge.setItemHorizontalAlignment(1);
            bridge.drawText("Turned", 33, 1, 14, 10, 3);
            bridge.setItemOrientation(0);
            bridge.endPage();

            assertTrue(bridge.commitJob());
            // commitJob keeps both pages in the print items.
            assertEquals(2, bridge.getPrintItems().size());
            assertTrue(PrinterHost.await(() -> host.printerHost.printer.pages().size() == 2, 30000));
            System.out.println("printed pages: " + new File(out, "page-1.png") + ", " + new File(out, "page-2.png"));
        } finally {
            host.stop();
        }
    }
}
