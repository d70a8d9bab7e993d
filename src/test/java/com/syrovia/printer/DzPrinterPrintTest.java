/*
 * Print tests over an SPP link. Before each test the host connects and its events are cleared, so
 * each test's event list starts with its own print. label draws a 240 by 120 page. assertSamePage
 * checks what the host's printer got pixel by pixel, using PageRenderer.isBlack as the rule for
 * which pixels are dark.
 */
package com.syrovia.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.syrovia.data.PageRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DzPrinterPrintTest {
    private PrinterHost host;

    @Before
    public void connect() {
        host = new PrinterHost(PrinterHost.SPP_NAME, "00:11:22:33:44:66");
        assertTrue(host.driver.connect(host.target()));
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 10000));
        host.events.clear();
    }

    @After
    public void stop() {
        host.quit();
    }

    static Bitmap label(String text) {
        // ARGB_8888 lets getPixel return the drawn colours unchanged for the comparison.
        Bitmap bitmap = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(32);
        canvas.drawText(text, 10, 50, paint);
        paint.setStrokeWidth(3);
        canvas.drawLine(0, 90, 240, 90, paint);
        canvas.drawRect(200, 10, 230, 40, paint);
        return bitmap;
    }

    /**
     * A pixel that counts as dark must come out exactly Color.BLACK, and any other pixel must not;
     * more than 500 dark pixels keeps a blank page from passing.
     */
    private static void assertSamePage(Bitmap sent, Bitmap printed) {
        assertEquals(sent.getWidth(), printed.getWidth());
        assertEquals(sent.getHeight(), printed.getHeight());
        int black = 0;
        for (int y = 0; y < sent.getHeight(); y++) {
            for (int x = 0; x < sent.getWidth(); x++) {
                boolean dark = PageRenderer.isBlack(sent.getPixel(x, y));
                assertEquals(x + "," + y, dark, printed.getPixel(x, y) == Color.BLACK);
                black += dark ? 1 : 0;
            }
        }
        assertTrue(black > 500);
    }

    private boolean awaitEvent(String event) {
        return PrinterHost.await(() -> host.events.contains(event), 20000);
    }

    @Test
    public void printSendsThePageToThePrinter() {
        Bitmap page = label("Label 1");
        assertTrue(host.driver.print(page, null));
        assertTrue(awaitEvent("print Success"));
        // A single page gives exactly these four events, in this order.
        assertEquals("[print Connected, print StartCopy, print DataEnded, print Success]",
                host.events.toString());
        assertEquals(1, host.printer.pages().size());
        assertSamePage(page, host.printer.pages().get(0));
        assertEquals(IDzPrinter.PrinterState.Connected, host.driver.getPrinterState());
    }

    @Test
    public void copiesAndPageListsPrintEveryPage() {
        Bundle copies = new Bundle();
        copies.putInt("PRINT_COPIES", 2);
        assertTrue(host.driver.print(label("Twice"), copies));
        assertTrue(awaitEvent("print Success"));
        // Each copy ends in its own Success, so the test waits for two pages and two Success
        // events, not just the first.
        assertTrue(PrinterHost.await(() -> host.printer.pages().size() == 2
                && host.events.stream().filter("print Success"::equals).count() == 2, 20000));
        // Equal page keys show both copies came from the same page.
        assertEquals(host.printer.pageKeys().get(0), host.printer.pageKeys().get(1));

        host.events.clear();
        Bitmap first = label("First");
        Bitmap second = label("Second");
        assertTrue(host.driver.printPages(() -> List.of(first, second), null));
        // The two listed pages follow the two copies, so the second one sits at index 3.
        assertTrue(PrinterHost.await(() -> host.printer.pages().size() == 4, 30000));
        assertSamePage(second, host.printer.pages().get(3));
    }

    @Test
    public void aPrinterStatusFailsThePrintAndCancelStopsIt() {
        // This status on the host's printer is expected to fail the print with No_Paper; it is
        // reset so the next print can go on.
        host.printer.status = 35;
        assertTrue(host.driver.print(label("No paper"), null));
        assertTrue(awaitEvent("print Failed No_Paper"));
        host.printer.status = 0;

        host.events.clear();
        // bufferUnits is kept at 0 while the print is cancelled, and set back to 8 afterwards.
        host.printer.bufferUnits = 0;
        assertTrue(host.driver.print(label("Cancelled"), null));
        // Either event shows the print has started; each wait can take up to 20 seconds.
        assertTrue(awaitEvent("print StartCopy") || awaitEvent("print Connected"));
        host.driver.cancel();
        assertTrue(awaitEvent("print Failed Cancelled"));
        host.printer.bufferUnits = 8;
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 2000));
        // The cancelled print puts no page on the printer.
        assertTrue(host.printer.pages().isEmpty());
    }
}
