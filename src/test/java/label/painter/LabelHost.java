/*
 * Sets up what a page's host provides around PrinterJsBridge. It creates a PrinterHost with the
 * SPP printer and makes it the adapter's only bonded device, so name lookups find it. It runs an
 * HTTP server on a free loopback port that serves a generated PNG. It also acts as the callback,
 * recording state and print events as strings and ignoring info and discovery. stop shuts down the
 * server if one was started and quits the driver.
 */
package label.painter;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpServer;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrinterHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a web page's host: the bonded stand-in printer, a local web server for images, and the
 * callback the page registers with the bridge.
 */
public final class LabelHost implements PrinterJsBridge.PrinterCallback {
    public final PrinterHost printerHost;
    public final List<String> events = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public LabelHost() {
        printerHost = new PrinterHost(PrinterHost.SPP_NAME, "00:11:22:33:44:77");
        // As the only bonded device, this printer is the only one the bridge's lookups can return.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printerHost.device));
    }

    /** A 60x40 picture: a black frame and a black square on white, as a PNG file. */
    public static File pictureFile(File folder) throws IOException {
        File file = new File(folder, "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // The 4-dot frame is drawn in the default black paint, with a filled square at 20 to 40 by
        // 12 to 28 in the middle, which is what the image tests probe.
        canvas.drawRect(2, 2, 58, 38, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(20, 12, 40, 28, paint);
        return bitmap;
    }

    /** Serves the picture at http://127.0.0.1:port/picture.png; other paths give 404. */
    public String serve() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/picture.png");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) {
                exchange.getResponseBody().write(png.toByteArray());
            }
            // The exchange is closed in both cases so the client's request ends.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        // The server exists only after serve has run.
        if (server != null) {
            server.stop(0);
        }
        printerHost.quit();
    }

    @Override
    public void onStateChange(IDzPrinter.PrinterDevice device, IDzPrinter.PrinterState state) {
        events.add("state " + state);
    }

    @Override
    public void onProgressInfo(IDzPrinter.ProgressInfo info, Object value) {
    }

    @Override
    public void onPrinterDiscovery(IDzPrinter.PrinterDevice device, Object result) {
    }

    @Override
    public void onPrintProgress(IDzPrinter.PrinterDevice device, IDzPrinter.PrintPage page, IDzPrinter.PrintProgress progress,
                                Object detail) {
        events.add("print " + progress);
    }
}
