package com.syrovia.data;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.ExtendedDzPrinter.PrinterParam;

/**
 * Turns a page bitmap into print data: a page-start packet (page key, width and height in dots), one
 * raster packet a row (row number, then one bit a dot, most significant first, 1 for black) and a
 * page-end packet, batched into chunks of at most CHUNK_SIZE bytes. A dot is black when it is
 * mostly opaque and darker than mid grey. Rows wider than the printer are cut to its width.
 */
public final class PageRenderer {
    public static final byte CMD_PAGE_START = 0x20;
    public static final byte CMD_RASTER_ROW = 0x21;
    public static final byte CMD_PAGE_END = 0x22;
    public static final int CHUNK_SIZE = 500;

    private final BluetoothUtils.PrintOptions options;
    private final PrinterParam params;
    private CommandWriter.PrintJob job;

    public PageRenderer(BluetoothUtils.PrintOptions options, PrinterParam params) {
        this.options = options;
        this.params = params;
    }

    public static boolean isBlack(int argb) {
        int luminance = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
        return Color.alpha(argb) >= 128 && luminance < 128;
    }

    public void render(Bitmap bitmap, Bundle bundle) {
        int maxWidth = params != null && params.printWidth > 0 ? params.printWidth : options.printWidth;
        int width = maxWidth > 0 ? Math.min(bitmap.getWidth(), maxWidth) : bitmap.getWidth();
        int height = bitmap.getHeight();
        int pageKey = bundle != null ? bundle.getInt("PAGE_KEY", 0) : 0;
        job = new CommandWriter.PrintJob();
        CommandWriter writer = new CommandWriter();
        writer.putCommandData(CMD_PAGE_START, new byte[] {(byte) (pageKey >> 8), (byte) pageKey,
                (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height});
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            byte[] row = new byte[2 + (width + 7) / 8];
            row[0] = (byte) (y >> 8);
            row[1] = (byte) y;
            for (int x = 0; x < width; x++) {
                if (isBlack(pixels[x])) {
                    row[2 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            DataPacket packet = new DataPacket(CMD_RASTER_ROW, row);
            if (writer.size() > 0 && writer.size() + packet.toBytes().length > CHUNK_SIZE) {
                job.add(writer);
                writer = new CommandWriter();
            }
            writer.putPacket(packet);
        }
        writer.putCommand(CMD_PAGE_END);
        job.add(writer);
    }

    /** The job of the last rendered page; null before render. */
    public CommandWriter.PrintJob createJob() {
        return job;
    }
}
