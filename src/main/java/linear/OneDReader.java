package linear;

import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.barcode.EncodeHintType;

import java.util.EnumMap;
import java.util.Map;

import app.barcode.encode.BarcodeWriter;

/**
 * Base of the 1-D writers: the request for the content as the label prints it, and the modules of
 * that content, one boolean a module (true for a bar), with no quiet zone. Formats that zxing has
 * are encoded by its writer.
 */
public abstract class OneDReader {
    /** The label writer's hints, shared by reference. */
    public Map hints;

    private final BarcodeFormat format;
    private final OneDimensionalCodeWriter writer;

    protected OneDReader(BarcodeFormat format, OneDimensionalCodeWriter writer) {
        this.format = format;
        this.writer = writer;
    }

    public BarcodeWriter.EncodeRequest createRequest(String content) {
        return new BarcodeWriter.EncodeRequest(format, content);
    }

    /** Throws IllegalArgumentException for content the symbology cannot hold. */
    public boolean[] encode(String content) {
        Map<com.google.zxing.EncodeHintType, Object> zxingHints = new EnumMap<>(com.google.zxing.EncodeHintType.class);
        Object codeSet = hints == null ? null : hints.get(EncodeHintType.FORCE_CODE_SET);
        if (codeSet != null) {
            zxingHints.put(com.google.zxing.EncodeHintType.FORCE_CODE_SET, codeSet.toString());
        }
        return writer.encode(content, zxingHints);
    }

    /** Lays out alternating bar and space widths, starting with a bar, from position pos. */
    protected static int appendPattern(boolean[] target, int pos, int[] widths) {
        boolean bar = true;
        for (int width : widths) {
            for (int i = 0; i < width; i++) {
                target[pos++] = bar;
            }
            bar = !bar;
        }
        return pos;
    }
}
