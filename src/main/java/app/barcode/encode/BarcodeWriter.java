/*
 * Defines the shared base for barcode writers: an encode request record, a hints map that each
 * writer reads and writes, and helpers that turn a bit matrix into an Android bitmap and choose a
 * character set hint. Subclasses supply encode and normalizeContents. addCharsetHint calls
 * normalizeContents first, so the charset is chosen from the same text the subclass will encode.
 * When no hints map is given, the writer uses the single static defaultHints map, so whatever one
 * such writer puts into its hints is seen by every other writer built without a map.
 */
package app.barcode.encode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import bits.BitMatrix;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BarcodeWriter {
    /**
     * Carries the format, text and rendering switches for one encode. The content, quiet-zone and
     * human-text values are fixed at construction, while the format, GS1 and checksum flags stay
     * writable.
     */
    public static final class EncodeRequest {
        public com.syrovia.barcode.BarcodeFormat format;
        public final String content;
        public boolean useGs1;
        public boolean hasChecksum;
        public final boolean hasQuietZone;
        public final boolean hasHumanText;

        public EncodeRequest(com.syrovia.barcode.BarcodeFormat f, String contents) {
            this(f, contents, false, false, false, false);
        }

        public EncodeRequest(com.syrovia.barcode.BarcodeFormat f, String contents, boolean hasZ, boolean hasQuite, boolean hasHumanText) {
            this(f, contents, false, hasZ, hasQuite, hasHumanText);
        }

        public EncodeRequest(com.syrovia.barcode.BarcodeFormat f, String contents, boolean gs1, boolean hasZ, boolean hasQuite, boolean hasHumanText) {
            this.format = f;
            this.content = contents;
            this.useGs1 = gs1;
            this.hasChecksum = hasZ;
            this.hasQuietZone = hasQuite;
            this.hasHumanText = hasHumanText;
        }

        /**
         * Copies every field of an existing request but swaps in a new format.
         */
        public EncodeRequest(EncodeRequest options, com.syrovia.barcode.BarcodeFormat f) {
            this(f, options.content, options.useGs1, options.hasChecksum, options.hasQuietZone, options.hasHumanText);
        }

        public EncodeRequest(EncodeRequest options, boolean gs1) {
            this(options.format, options.content, options.useGs1, true, options.hasQuietZone, options.hasHumanText);
        }

        public EncodeRequest(EncodeRequest options, String content, boolean gs1) {
            this(options.format, content, options.useGs1, true, options.hasQuietZone, options.hasHumanText);
        }

        /**
         * Keeps the format and the quiet-zone and human-text switches of the given request, while
         * taking new content, GS1 and checksum values from the arguments.
         */
        public EncodeRequest(EncodeRequest options, String content, boolean gs1, boolean checksum) {
            this(options.format, content, gs1, checksum, options.hasQuietZone, options.hasHumanText);
        }
    }

	public final Map hints;
	public static Map defaultHints = new HashMap();

    public BarcodeWriter(Map hints) {
        this.hints = hints == null ? defaultHints : hints;
    }

    public abstract EncodeResult encode(String encode, int width, int height);

    /**
     * Writes one pixel per module, row by row, into a flat array whose stride is the width; in a
     * 3x2 matrix the module at (2,1) lands at index 1*3+2=5.
     */
    public static Bitmap toBitmap(BitMatrix bits) {
        int width = bits.getWidth();
        int height = bits.getHeight();
        int[] pixels = new int[(width * height)];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bits.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }

    // Picks UTF-8 when the contents hold characters beyond Latin-1, otherwise ISO-8859-1.
    public Map addCharsetHint(String encode) {
        // A character set hint that is already present is left untouched, so a caller's choice, or
        // the result of an earlier call on the same map, wins.
        if (!this.hints.containsKey(com.syrovia.barcode.EncodeHintType.CHARACTER_SET)) {
            encode = normalizeContents(encode);
            // Any char from U+0100 upward forces UTF-8, so an e with acute accent (U+00E9) still
            // gives ISO-8859-1 while an omega (U+03A9) gives UTF-8; empty text gives ISO-8859-1.
            if (TextUtils.isEmpty(encode) || !Pattern.compile("[\u0100-\uffff]").matcher(encode).find()) {
                this.hints.put(com.syrovia.barcode.EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            } else {
                this.hints.put(com.syrovia.barcode.EncodeHintType.CHARACTER_SET, "UTF-8");
            }
        }
        return this.hints;
    }

    public abstract String normalizeContents(String normalizeContents);
}
