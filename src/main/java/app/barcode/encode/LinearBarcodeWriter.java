/*
 * Encodes one-dimensional barcodes. An encoder is chosen from the format field, its boolean module
 * pattern is copied into a one-row bit matrix, and helpers render that row as a one-pixel-high
 * bitmap, either whole or only within chosen spans. Each encoder it creates shares the writer's
 * hints map. If the chosen encoder throws, the text is retried with a Code 128 encoder, and a
 * failure of that retry yields a result with a null matrix instead of an exception.
 */
package app.barcode.encode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import bits.BitMatrix;
import linear.CodabarWriter;
import linear.Code128Writer;
import linear.Code39Writer;
import linear.Ean13Writer;
import linear.Ean8Writer;
import linear.ItfWriter;
import linear.OneDReader;
import linear.UpcAWriter;
import linear.UpcWriter;

import java.util.Iterator;
import java.util.Map;

public final class LinearBarcodeWriter extends BarcodeWriter {
    /**
     * Marks a run of modules by start index and length; rowToBitmapMarked paints indices start
     * through start+length-1.
     */
    public static class Span {
        public final int length;
        public final int start;

        public Span(int start, int length) {
            this.start = start;
            this.length = length;
        }

        // Sets or clears bit 0x1000 of the given value.
        public static int withFlag(int value, int flag, boolean set) {
            return set ? value | 0x1000 : value & ~0x1000;
        }

        // Copies the message while sharing its data bundle instead of cloning it.
        public static Message copyMessage(Message message) {
            if (message == null) {
                return null;
            }
            // Detaching the bundle before Message.obtain stops obtain from copying it, and putting
            // it straight back leaves the source message as it was, so both messages end up
            // holding the same bundle.
            Bundle data = message.peekData();
            message.setData(null);
            Message copy = Message.obtain(message);
            message.setData(data);
            if (copy == null) {
                return null;
            }
            copy.setData(data);
            return copy;
        }
    }

    public com.syrovia.barcode.BarcodeFormat format;

    public LinearBarcodeWriter(com.syrovia.barcode.BarcodeFormat format, Map hints) {
        super(hints);
        // A null format selects Code 128.
        this.format = format == null ? com.syrovia.barcode.BarcodeFormat.CODE_128 : format;
    }

    /**
     * Builds a one-pixel-high bitmap as wide as the matrix, reading only row 0. Set modules become
     * opaque black, clear ones opaque white.
     */
    public static Bitmap rowToBitmap(BitMatrix bits, int moduleWidth, int barColor, int spaceColor) {
        int len = bits.getWidth();
        int[] pixels = new int[len];
        for (int i = 0; i < len; i++) {
            pixels[i] = bits.get(i, 0) ? Color.BLACK : Color.WHITE;
        }
        Bitmap bmp = Bitmap.createBitmap(len, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, len, 0, 0, len, 1);
        return bmp;
    }

    // Renders only the modules covered by the given spans; everything else stays transparent.
    public static Bitmap rowToBitmapMarked(BitMatrix bits, int moduleWidth, int barColor, int spaceColor, Iterable spans) {
        int len = bits.getWidth();
        int[] pixels = new int[len];
        int i = 0;
        for (i = 0; i < len; i++) {
            // A value of 0 has alpha 0 in ARGB, which is what leaves uncovered modules
            // transparent.
            pixels[i] = 0;
        }
        if (spans != null) {
            Iterator itr = spans.iterator();
            while (itr.hasNext()) {
                Span span = (Span)itr.next();
                // Each span is walked backwards from its last module, so Span(4,3) paints indices
                // 6, 5 and 4.
                i = span.start + span.length - 1;
                while (i >= span.start) {
                    pixels[i] = bits.get(i, 0) ? Color.BLACK : Color.WHITE;
                    i--;
                }
            }
        }
        Bitmap bmp = Bitmap.createBitmap(len, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, len, 0, 0, len, 1);
        return bmp;
    }

    @Override
    public final EncodeResult encode(String contents, int width, int height) {
        // Later steps read request.content, so whatever createRequest returns is what gets
        // encoded, not the raw argument.
        EncodeRequest request = createEncoder().createRequest(normalizeContents(contents));
        contents = request.content;
        boolean[] targets;
        try {
            // A second encoder instance is created here; it receives the same hints map as the
            // first.
            targets = createEncoder().encode(contents);
        } catch (Throwable th) {
            // Falls back to Code 128 when the format-specific encoder fails.
            try {
                targets = new Code128Writer().encode(contents);
            } catch (Throwable th2) {
                th2.printStackTrace();
                targets = null;
            }
        }
        // Both encoders failed, so the result keeps the request but carries no matrix.
        if (targets == null) {
            return new EncodeResult(request, 0, 0, 0, 0, null);
        }
        try {
            int codeWidth = targets.length;
            // One matrix column per boolean, with x and i advancing together: the pattern {true,
            // false, true} sets columns 0 and 2 of a 3x1 matrix.
            BitMatrix matrix = new BitMatrix(codeWidth, 1);
            int x = 0;
            int i = 0;
            while (i < codeWidth) {
                if (targets[i]) {
                    matrix.setRegion(x, 0, 1, 1);
                }
                i++;
                x++;
            }
            return new EncodeResult(request, 0, 0, codeWidth, 1, matrix);
        } catch (Exception e) {
            e.printStackTrace();
            return new EncodeResult(request, 0, 0, 0, 0, null);
        }
    }

    /**
     * Maps each listed format to a new encoder instance, and unlisted formats get Code 128. Each
     * instance is given this writer's hints map itself rather than a copy, so changes made through
     * either reference are visible to both.
     */
    public final OneDReader createEncoder() {
        OneDReader e;
        switch (format) {
            case EAN_8:
                e = new Ean8Writer();
                break;
            case UPC_E:
                e = new UpcWriter.UpcEWriter();
                break;
            case EAN_13:
                e = new Ean13Writer();
                break;
            case UPC_A:
                e = new UpcAWriter();
                break;
            case CODE_39:
                e = new Code39Writer();
                break;
            case CODE_93:
                e = new Code39Writer.Code93Writer();
                break;
            case CODE_128:
                e = new Code128Writer();
                break;
            case ITF:
                e = new ItfWriter();
                break;
            case CODABAR:
                e = new CodabarWriter();
                break;
            case ISBN:
                e = new Ean13Writer.IsbnWriter();
                break;
            case ECODE_39:
                e = new Code39Writer.ExtendedCode39Writer();
                break;
            case MATRIX_25:
                e = new ItfWriter.Matrix25Writer();
                break;
            case ITF_14:
                e = new ItfWriter.Itf14Writer();
                break;
            case INDUSTRIAL_25:
                e = new ItfWriter.Industrial25Writer();
                break;
            case CHINA_POST:
                e = new ItfWriter.ChinaPostWriter();
                break;
            default:
                e = new Code128Writer();
                break;
        }
        e.hints = this.hints;
        return e;
    }

    @Override
    public final String normalizeContents(String contents) {
        // Null and empty input both become the empty string, so encoders never receive null from
        // here.
        return TextUtils.isEmpty(contents) ? "" : contents;
    }
}
