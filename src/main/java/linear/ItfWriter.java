package linear;

import com.syrovia.barcode.BarcodeFormat;

/**
 * Interleaved 2 of 5 (an even number of digits) and the other 2-of-5 symbologies: ITF-14, Matrix,
 * Industrial and China Post 2 of 5. In the 2-of-5 ones each digit has two wide elements of five.
 */
public class ItfWriter extends OneDReader {
    /** Widths of the five elements of each digit: 1 narrow, 3 wide. */
    static final int[][] PATTERNS = {
            {1, 1, 3, 3, 1}, {3, 1, 1, 1, 3}, {1, 3, 1, 1, 3}, {3, 3, 1, 1, 1}, {1, 1, 3, 1, 3},
            {3, 1, 3, 1, 1}, {1, 3, 3, 1, 1}, {1, 1, 1, 3, 3}, {3, 1, 1, 3, 1}, {1, 3, 1, 3, 1}};

    public ItfWriter() {
        super(BarcodeFormat.ITF, new com.google.zxing.oned.ITFWriter());
    }

    ItfWriter(BarcodeFormat format) {
        super(format, null);
    }

    /**
     * Digits between a start and a stop pattern. With barsOnly every element of a digit is a bar
     * followed by a narrow space (Industrial); otherwise the elements are bar, space, bar, space,
     * bar, followed by a narrow gap (Matrix).
     */
    static boolean[] encodeTwoOfFive(String contents, int[] start, int[] stop, boolean barsOnly) {
        if (!UpcWriter.isDigits(contents)) {
            throw new IllegalArgumentException("Only digits can be encoded: " + contents);
        }
        int[] digitWidths = new int[barsOnly ? 10 : 6];
        int length = sum(start) + sum(stop) + contents.length() * (barsOnly ? 14 : 10);
        boolean[] result = new boolean[length];
        int pos = appendPattern(result, 0, start);
        for (int i = 0; i < contents.length(); i++) {
            int[] pattern = PATTERNS[contents.charAt(i) - '0'];
            for (int e = 0; e < 5; e++) {
                if (barsOnly) {
                    digitWidths[e * 2] = pattern[e];
                    digitWidths[e * 2 + 1] = 1;
                } else {
                    digitWidths[e] = pattern[e];
                }
            }
            digitWidths[digitWidths.length - 1] = 1;
            pos = appendPattern(result, pos, digitWidths);
        }
        appendPattern(result, pos, stop);
        return result;
    }

    private static int sum(int[] widths) {
        int total = 0;
        for (int width : widths) {
            total += width;
        }
        return total;
    }

    /** ITF-14: 13 digits get their GS1 check digit; encoded as Interleaved 2 of 5. */
    public static class Itf14Writer extends UpcWriter {
        public Itf14Writer() {
            super(BarcodeFormat.ITF_14, new com.google.zxing.oned.ITFWriter(), 13);
        }
    }

    /** Matrix 2 of 5: start wide-narrow-narrow-narrow-narrow, stop the same. */
    public static class Matrix25Writer extends ItfWriter {
        public Matrix25Writer() {
            super(BarcodeFormat.MATRIX_25);
        }

        @Override
        public boolean[] encode(String contents) {
            return encodeTwoOfFive(contents, new int[] {3, 1, 1, 1, 1, 1}, new int[] {3, 1, 1, 1, 1}, false);
        }
    }

    /** Industrial 2 of 5: only the bars carry the digits; start bars wide-wide-narrow, stop wide-narrow-wide. */
    public static class Industrial25Writer extends ItfWriter {
        public Industrial25Writer() {
            super(BarcodeFormat.INDUSTRIAL_25);
        }

        @Override
        public boolean[] encode(String contents) {
            return encodeTwoOfFive(contents, new int[] {3, 1, 3, 1, 1, 1}, new int[] {3, 1, 1, 1, 3}, true);
        }
    }

    /** China Post 2 of 5: Matrix 2 of 5 digits, start narrow-narrow-narrow-narrow, stop wide-narrow-narrow. */
    public static class ChinaPostWriter extends ItfWriter {
        public ChinaPostWriter() {
            super(BarcodeFormat.CHINA_POST);
        }

        @Override
        public boolean[] encode(String contents) {
            return encodeTwoOfFive(contents, new int[] {1, 1, 1, 1}, new int[] {3, 1, 1}, false);
        }
    }
}
