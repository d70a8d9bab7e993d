/*
 * Tests the barcode writers by encoding values and decoding the output with zxing's readers.
 * Linear cases go through encode, which builds a LinearBarcodeWriter with an optional forced Code
 * 128 code set, and through read, which copies the one-row matrix into a zxing BitArray.
 * assertEncodes then checks the stored content, the width in modules, a height of 1 and the
 * decoded text. The 2-of-5 writers are compared module by module with literal patterns. QR output
 * is decoded with zxing's QR decoder to check the version, the error correction level and the
 * margin.
 */
package app.barcode.encode;

import com.google.zxing.DecodeHintType;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.qrcode.decoder.Decoder;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.barcode.EncodeHintType;
import com.syrovia.barcode.qrcode.common.ErrorCorrectionLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import bits.BitMatrix;
import linear.ItfWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    /**
     * A null forcedSet leaves the hint map empty, so no FORCE_CODE_SET hint reaches the writer.
     */
    private static EncodeResult encode(BarcodeFormat format, String forcedSet, String value) {
        Map hints = new HashMap();
        if (forcedSet != null) {
            hints.put(EncodeHintType.FORCE_CODE_SET, forcedSet);
        }
        return new LinearBarcodeWriter(format, hints).encode(value, 0, 0);
    }

    /** Reads the row back with zxing's reader, behind quiet zones of 10 modules. */
    private static String read(OneDReader reader, BitMatrix row) throws Exception {
        // The array is 20 bits wider than the row, and each dark module is shifted by 10, which
        // leaves 10 light modules on each side; a 95-module EAN-13 row becomes 115 bits with its
        // modules at 10 to 104.
        BitArray bits = new BitArray(row.getWidth() + 20);
        for (int x = 0; x < row.getWidth(); x++) {
            if (row.get(x, 0)) {
                bits.set(x + 10);
            }
        }
        Map<DecodeHintType, Object> hints = new HashMap<>();
        // The allowed lengths match the 6- and 14-digit ITF cases below.
        hints.put(DecodeHintType.ALLOWED_LENGTHS, new int[] {6, 14});
        return reader.decodeRow(0, bits, hints).getText();
    }

    private static void assertEncodes(BarcodeFormat format, String forcedSet, String value, String content,
                                      int modules, OneDReader reader, String decoded) throws Exception {
        EncodeResult result = encode(format, forcedSet, value);
        // content is the text the writer stored after adding check digits or converting, so it can
        // differ from value: 11 UPC-A digits become 12.
        assertEquals(content, result.options.content);
        // A modules value of 0 means the case does not fix the width.
        if (modules > 0) {
            assertEquals(modules, result.matrix.getWidth());
        }
        assertEquals(1, result.matrix.getHeight());
        assertEquals(decoded, read(reader, result.matrix));
    }

    @Test
    public void everyFormatEncodesWhatTheLabelPrints() throws Exception {
        // Format codes 20 to 30 and 61 to 63, as the label canvas maps them.
        assertEncodes(BarcodeFormat.UPC_A, null, "03600029145", "036000291452", 95, new UPCAReader(), "036000291452");
        // Seven UPC-E digits gain a check digit, and the width is 3 + 6 × 7 + 6 = 51 modules.
        assertEncodes(BarcodeFormat.UPC_E, null, "0123456", "01234565", 51, new UPCEReader(), "01234565");
        assertEncodes(BarcodeFormat.EAN_13, null, "590123412345", "5901234123457", 95, new EAN13Reader(), "5901234123457");
        // EAN-8 width: 3 + 4 × 7 + 5 + 4 × 7 + 3 = 67 modules.
        assertEncodes(BarcodeFormat.EAN_8, null, "9638507", "96385074", 67, new EAN8Reader(), "96385074");
        assertEncodes(BarcodeFormat.CODE_39, null, "ABC-123", "ABC-123", 0, new Code39Reader(), "ABC-123");
        assertEncodes(BarcodeFormat.ITF, null, "123456", "123456", 0, new ITFReader(), "123456");
        // zxing's Codabar reader leaves out the start and stop characters A and B, so the decoded
        // text is shorter than the stored content.
        assertEncodes(BarcodeFormat.CODABAR, null, "A40156B", "A40156B", 0, new CodaBarReader(), "40156");
        assertEncodes(BarcodeFormat.CODE_93, null, "CODE93", "CODE93", 0, new Code93Reader(), "CODE93");
        assertEncodes(BarcodeFormat.CODE_128, null, "Label-128", "Label-128", 0, new Code128Reader(), "Label-128");
        // A 10-digit ISBN gains the 978 prefix and a recomputed check digit, 9 here; the next case
        // shows that a 12-digit value only gains the check digit.
        assertEncodes(BarcodeFormat.ISBN, null, "7115275475", "9787115275479", 95, new EAN13Reader(), "9787115275479");
        assertEncodes(BarcodeFormat.ISBN, null, "978711527547", "9787115275479", 95, new EAN13Reader(), "9787115275479");
        // Extended Code 39 writes lower case as shift pairs, and the reader needs extendedMode set
        // to turn them back.
        assertEncodes(BarcodeFormat.ECODE_39, null, "abc", "abc", 0, new Code39Reader(false, true), "abc");
        // Forced set C packs two digits per symbol: start 11 + three pairs 33 + check 11 + stop 13
        // = 68. Set B on the next line needs six symbols: 11 + 66 + 11 + 13 = 101. Set A with ABC
        // gives 68 again.
        assertEncodes(BarcodeFormat.CODE_128, "C", "123456", "123456", 68, new Code128Reader(), "123456");
        assertEncodes(BarcodeFormat.CODE_128, "B", "123456", "123456", 101, new Code128Reader(), "123456");
        assertEncodes(BarcodeFormat.CODE_128, "A", "ABC", "ABC", 68, new Code128Reader(), "ABC");
        // Sets A and B give the same width for ABC but different start symbols, and module 8 lies
        // inside the start symbol, where the two patterns differ.
        assertFalse(encode(BarcodeFormat.CODE_128, "A", "ABC").matrix.get(8, 0)
                == encode(BarcodeFormat.CODE_128, "B", "ABC").matrix.get(8, 0));
        // ITF-14 weights the 13 digits 3, 1, 3, … from the left: 3 × 29 + 22 = 109, so the check
        // digit is 1.
        assertEncodes(BarcodeFormat.ITF_14, null, "1234567890123", "12345678901231", 0, new ITFReader(), "12345678901231");
    }

    @Test
    public void contentAFormatCannotHoldFallsBackToCode128() throws Exception {
        // 590123412345 has check digit 7, so a value ending in 8 cannot be EAN-13 and goes to Code
        // 128 unchanged.
        assertEncodes(BarcodeFormat.EAN_13, null, "5901234123458", "5901234123458", 0, new Code128Reader(), "5901234123458");
        // ITF needs an even digit count, so five digits go to Code 128.
        assertEncodes(BarcodeFormat.ITF, null, "12345", "12345", 0, new Code128Reader(), "12345");
        // A letter in a Matrix 2 of 5 value sends it to Code 128.
        assertEncodes(BarcodeFormat.MATRIX_25, null, "12a", "12a", 0, new Code128Reader(), "12a");
    }

    /**
     * Writes 1 for a bar and 0 for a space, so patterns compare as strings.
     */
    private static String modules(boolean[] bars) {
        StringBuilder s = new StringBuilder();
        for (boolean bar : bars) {
            s.append(bar ? '1' : '0');
        }
        return s.toString();
    }

    /**
     * For a single digit, the expected string is start, digit and stop joined; for Matrix 2 of 5
     * that is 8 + 10 + 7 = 25 modules.
     */
    @Test
    public void twoOfFiveEncodersGiveTheirPatterns() {
        // Matrix: start, digit 0 (N N W W N and a gap), stop.
        assertEquals("11101010" + "1011100010" + "1110101",
                modules(new ItfWriter.Matrix25Writer().encode("0")));
        // Industrial: start, digit 1 as bars W N N N W, each followed by a narrow space, stop.
        assertEquals("1110111010" + "11101010101110" + "111010111",
                modules(new ItfWriter.Industrial25Writer().encode("1")));
        // China Post: start, digit 9 (N W N W N and a gap), stop.
        assertEquals("1010" + "1000100010" + "11101",
                modules(new ItfWriter.ChinaPostWriter().encode("9")));
    }

    /**
     * zxing's Decoder takes the bare module grid indexed [y][x], so the matrix is copied row by
     * row through its (x, y) accessor and must not carry a margin.
     */
    private static DecoderResult readQr(BitMatrix matrix) throws Exception {
        boolean[][] image = new boolean[matrix.getHeight()][matrix.getWidth()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image[y][x] = matrix.get(x, y);
            }
        }
        return new Decoder().decode(image);
    }

    @Test
    public void qrCodeHonoursTheRequestedVersionAndLevel() throws Exception {
        Map hints = new HashMap();
        // The version is given as a string and the level as an enum; the second case gives the
        // level as an ordinal instead.
        hints.put(EncodeHintType.QRCODE_VERSION, "5");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // Chinese and ASCII mixed in one text check that the text survives the round trip.
        EncodeResult result = new QrCodeWriter(hints).encode("标签 ABC-123", 0, 0);
        // Version 5 is 37 modules wide, and the width equals the bare symbol, so with no MARGIN
        // hint no quiet zone is added.
        assertEquals(17 + 4 * 5, result.matrix.getWidth());
        DecoderResult read = readQr(result.matrix);
        assertEquals("标签 ABC-123", read.getText());
        assertEquals("H", read.getECLevel());

        Map byOrdinal = new HashMap();
        // The last assertion shows that ordinal 1 is read as level M.
        byOrdinal.put(EncodeHintType.ERROR_CORRECTION, 1);
        byOrdinal.put(EncodeHintType.MARGIN, 2);
        result = new QrCodeWriter(byOrdinal).encode("https://example.com/a", 0, 0);
        // The 21-character URL fits a version 2 symbol of 17 + 4 × 2 = 25 modules, and a margin of
        // 2 on each side makes 29.
        assertEquals(25 + 2 * 2, result.matrix.getWidth());
        // With a margin of 2, columns and rows 0 and 1 are margin, so module (1, 1) must be light.
        assertFalse(result.matrix.get(1, 1));
        // The margin is cut away first because readQr hands the decoder a bare grid.
        assertEquals("M", readQr(cropMargin(result.matrix, 2)).getECLevel());
    }

    /**
     * Copies the dark modules of the inner area, offset by margin on both axes; for a width of 29
     * and a margin of 2, the result is 25 wide.
     */
    private static BitMatrix cropMargin(BitMatrix m, int margin) {
        BitMatrix inner = new BitMatrix(m.getWidth() - 2 * margin, m.getHeight() - 2 * margin);
        for (int y = 0; y < inner.getHeight(); y++) {
            for (int x = 0; x < inner.getWidth(); x++) {
                if (m.get(x + margin, y + margin)) {
                    inner.setRegion(x, y, 1, 1);
                }
            }
        }
        return inner;
    }
}
