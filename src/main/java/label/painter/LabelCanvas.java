package label.painter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.barcode.encode.BarcodeWriter;
import app.barcode.encode.EncodeResult;
import app.barcode.encode.LinearBarcodeWriter;
import app.barcode.encode.QrCodeWriter;
import com.syrovia.common.BooleanValue;
import com.syrovia.common.FileLocator;
import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.barcode.EncodeHintType;
import com.syrovia.printer.IDzPrinter;
import app.text.WrappedText;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class LabelCanvas implements LabelPrinterApi {

	/**
	 * May be null; when it is set, startPage replaces dpi with the printer's reported print
	 * resolution.
	 */
	public final IDzPrinter printer;

	public LabelCanvas(final IDzPrinter printer) {
		this.printer = printer;
	}

	/**
	 * Encoder options from the most recent linear barcode; drawBarcode reads its content, not the
	 * value passed in, for the human-readable digits.
	 */
	public BarcodeWriter.EncodeRequest barcodeInfo;
	/**
	 * String-keyed settings read by the drawing methods: FONT_NAME, FONT_ANTI_COLOR, FONT_WRAP,
	 * QRCODE_VERSION and ERROR_CORRECTION. Entries persist across jobs because releasePages leaves
	 * this map alone.
	 */
	public Map attributes = new HashMap();
	/**
	 * Page bitmaps of the current job in drawing order; null until startPage and again after
	 * releasePages.
	 */
	public LinkedList pages = null;
	/**
	 * Set once collectPages has handed the bitmaps out, so releasePages drops the list without
	 * recycling bitmaps the caller now holds.
	 */
	public boolean pagesTaken = false;
	/**
	 * Set by startPageChecked; while true, commitPage only closes the current page so the next
	 * drawing call appends another, instead of ending the job.
	 */
	public boolean printPending = false;
	/**
	 * True while the last bitmap in pages still accepts drawing; when false, checkReady makes
	 * beginPage add a fresh page.
	 */
	public boolean pageStarted = false;
	/**
	 * True from startPage until endPage; collectPages refuses with 8 while it is set.
	 */
	public boolean pageOpen = false;
	/**
	 * A single canvas that beginPage re-targets at each new page bitmap, so drawing always lands
	 * on the last page.
	 */
	public Canvas canvas = null;
	/**
	 * Shared paint; shape methods set their own style and stroke width on it, and fill methods put
	 * it back to STROKE when done.
	 */
	public Paint paint = null;
	/**
	 * Degrees (0, 90, 180, 270) after startPage; endPage also accepts the quarter-turn counts 1 to
	 * 3.
	 */
	public int pageRotation = 0;
	/**
	 * 1 means values are hundredths of a millimetre, 0 means dots; startPage rejects any other
	 * value.
	 */
	public int unit = 1;
	/**
	 * Page gap in dots; it is only kept here and passed back through startPage when beginPage
	 * reopens a job.
	 */
	public float spacing = 0.0f;
	public String title = null;
	/**
	 * Dots per inch used by every unit conversion; 203 gives about 7.99 dots per millimetre.
	 */
	public int dpi = 203;
	/**
	 * Page size in dots; the 800 by 800 default only matters when drawing starts before any
	 * startPage call.
	 */
	public float pageHeight = 800.0f;
	public float pageWidth = 800.0f;
	/**
	 * -1 is 0xFFFFFFFF, opaque white, the colour each new page is filled with.
	 */
	public int backgroundColor = -1;
	/**
	 * Rotation in degrees applied to text, image and QR bitmaps before placement; at 90 and 270 it
	 * also swaps which box side bounds the line length.
	 */
	public int textRotation = 0;
	/**
	 * 0, 1 or 2; 1 centres and 2 moves to the far side, with the mapping flipped by textRotation
	 * in alignOffset.
	 */
	public int horizontalAlign = 0;
	/**
	 * 0, 1 or 2 for near, middle and far edge, again flipped by textRotation in
	 * computeVerticalOffset.
	 */
	public int verticalAlign = 0;
	/**
	 * 1 keeps frame strokes inside the given outline and shifts lines by half their width; 0 draws
	 * on the raw coordinates.
	 */
	public int offsetMode = 1;

	static {
		Logger.getLogger("LPAPI");
	}

	/**
	 * Slope in canvas coordinates, where y grows downward: (0, 0) to (10, 5) gives 0.5. Equal x
	 * values give an infinite result, or NaN when the points coincide; drawPolylinePoints tests
	 * for both infinities.
	 */
	public static double computeSlope(final double startX, final float startY, final double endX, final double endY) {
		return (startY - endY) / (startX - endX);
	}

	/**
	 * Loads the image on a UrlBitmapLoader thread and blocks the caller until that thread notifies
	 * ref. The result is whatever the loader stored in ref[0], so null when it stored nothing; an
	 * interrupt is only printed and also yields ref[0].
	 */
	public final Bitmap loadBitmapFromUrl(final String url) {
		final Bitmap[] ref = new Bitmap[1];
		final Thread thread = new UrlBitmapLoader(this, url, ref);
		try {
			// Started while holding ref, so its notify cannot come before the wait.
			synchronized (ref) {
				thread.start();
				ref.wait();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ref[0];
	}

	/**
	 * Length available to a line of text before rotation: at 90 and 270 the box height becomes the
	 * line length, so a 300 by 100 box at 90 wraps at 100.
	 */
	public static float widthForRotation(final float width, final float height, final int rotation) {
		if (rotation == 90 || rotation == 270) {
			return height;
		}
		return width;
	}

	/**
	 * Width of a two-column table: the widest first entry plus the widest second entry, each taken
	 * independently over all rows. Null rows and missing or empty entries count as 0, so rows
	 * {"A:", "12"} and {"Name:", "3"} give width("Name:") + width("12").
	 */
	public static float measureColumnsWidth(final Iterable iterable, final Paint paint) {
		if (iterable == null) {
			return 0.0f;
		}
		float firstMax = 0.0f;
		float numMax = 0.0f;
		for (final String[] msg : (Iterable<String[]>) iterable) {
			if (msg != null) {
				final String firstString = (msg.length > 0) ? msg[0] : "";
				final String numString = (msg.length > 1) ? msg[1] : "";
				float firstWidth;
				if (TextUtils.isEmpty(firstString)) {
					firstWidth = 0.0f;
				} else {
					firstWidth = paint.measureText(firstString);
				}
				if (firstWidth > firstMax) {
					firstMax = firstWidth;
				}
				float numWidth;
				if (TextUtils.isEmpty(numString)) {
					numWidth = 0.0f;
				} else {
					numWidth = paint.measureText(numString);
				}
				if (numWidth > numMax) {
					numMax = numWidth;
				}
			}
		}
		return firstMax + numMax;
	}

	/**
	 * Cleared to fully transparent, so a text bitmap composited onto the page only covers pixels
	 * where glyphs were drawn.
	 */
	public static Bitmap createBlankBitmap(final int width, final int height, final Bitmap.Config mode, final int color) {
		final Bitmap ret = Bitmap.createBitmap(width, height, mode);
		final Canvas canvas = new Canvas(ret);
		canvas.drawColor(0);
		return ret;
	}

	/**
	 * The grey value uses luminance weights 0.3, 0.59 and 0.11; a pixel at or above the threshold
	 * turns white and anything darker turns black. Pure red (255, 0, 0) gives 76, which is black
	 * at the default threshold 192. Returns null for null or empty input, otherwise a new RGB_565
	 * bitmap.
	 */
	public static Bitmap binarizeBitmap(final Bitmap bitmap, final int threshold) {
		if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
			final int height = bitmap.getHeight();
			final int width = bitmap.getWidth();
			final int[] array = new int[width * height];
			for (int i = 0; i < height; ++i) {
				for (int j = 0; j < width; ++j) {
					final int color = bitmap.getPixel(j, i);
					final int c = (int) (Color.red(color) * 0.3 + Color.green(color) * 0.59 + Color.blue(color) * 0.11);
					array[i * width + j] = ((c >= threshold) ? Color.WHITE : Color.BLACK);
				}
			}
			final Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			ret.setPixels(array, 0, width, 0, 0, width, height);
			return ret;
		}
		return null;
	}

	/**
	 * Greedy character wrap that understands inline style codes. A backslash followed by r, b, i,
	 * s or u stays in the line text, adds no width and switches detectPaint, so later characters
	 * are measured in that style. A backslash before any other character adds no width itself, and
	 * that character is then measured normally. Style set on detectPaint carries over into the
	 * following lines.
	 */
	public static List wrapText(final String text, final float width, final Paint paint) {
		if (text == null) {
			return null;
		}
		// A copy, so the codes applied while measuring never alter the caller's paint.
		Paint detectPaint = new Paint(paint);
		final List ret = new ArrayList();
		String lineStr = "";
		float lineWidth = 0.0f;
		boolean needCommit = true;
		boolean oddCode = false;
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			// A newline ends the line. needCommit is still true when nothing followed the previous
			// newline, so "a\n\nb" yields "a", "" and "b", and a leading newline yields an empty
			// first line.
			if (c == '\n') {
				if (lineStr != null && !lineStr.equalsIgnoreCase("") || needCommit) {
					ret.add(lineStr);
				}
				lineStr = "";
				lineWidth = 0.0f;
				needCommit = true;
			} else if (c == '\\' && !oddCode) {
				oddCode = true;
				needCommit = false;
				lineStr += c;
			} else {
				if (oddCode) {
					if (isStyleCode(c)) {
						oddCode = false;
						needCommit = false;
						lineStr += c;
						// Resetting after italic text adds the slant overhang: text size 40 with
						// skew -0.6 adds 24 to the line width.
						if (detectPaint.getTextSkewX() < 0.0f && (c == 'r' || c == 'R')) {
							lineWidth += detectPaint.getTextSize() * Math.abs(detectPaint.getTextSkewX());
						}
						applyStyleCode(c, detectPaint);
						continue;
					}
					oddCode = false;
				}
				final float[] widthArray = { 0.0f };
				detectPaint.getTextWidths(String.valueOf(c), widthArray);
				// A character that would overflow starts a new line; a lone character wider than
				// the limit still gets a line of its own instead of being dropped.
				if (widthArray[0] + lineWidth > width) {
					if (lineStr != null && !lineStr.equalsIgnoreCase("")) {
						ret.add(lineStr);
					}
					lineWidth = 0.0f;
					lineStr = "";
				}
				lineStr += c;
				lineWidth += widthArray[0];
				needCommit = false;
			}
		}
		// The trailing line is kept only when it is non-empty, so a final newline adds no empty
		// line.
		if (lineStr != null && !lineStr.equalsIgnoreCase("")) {
			ret.add(lineStr);
		}
		return ret;
	}

	/**
	 * Breaks text into rows of {prefix, text}. With keepPrefix, each newline-separated line first
	 * loses its prefix up to the first colon, and its text is then cut wherever it would pass
	 * maxWidth minus the widest prefix. Continuation rows carry an empty prefix so values stay in
	 * their column, and a non-positive maxWidth disables wrapping. Example: 100 available at 30
	 * per character turns "abcd" into "abc" and "d".
	 */
	public static List wrapLabelLines(final String text, float maxWidth, final Paint paint, final boolean keepPrefix) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		if (maxWidth <= 0.0f) {
			maxWidth = Float.MAX_VALUE;
		}
		final float prefixWidth = measurePrefixWidth(text, paint, maxWidth);
		final float availWidth = keepPrefix ? (maxWidth - prefixWidth) : maxWidth;
		final List lines = splitLines(text, paint, maxWidth, keepPrefix);
		final List ret = new ArrayList();
		for (final String[] lineItem : (List<String[]>) lines) {
			String prefix = lineItem[0];
			final String line = lineItem[1];
			int start = 0;
			int end = 0;
			// Each step measures the whole growing substring, so a row ends just before the first
			// character that pushes its total past availWidth.
			while (end < line.length()) {
				final String part = line.substring(start, end + 1);
				final float partWidth = paint.measureText(part);
				if (partWidth > availWidth) {
					ret.add(new String[] { prefix, line.substring(start, end) });
					start = end;
					prefix = "";
				}
				++end;
			}
			((List<String[]>)ret).add(new String[] { prefix, line.substring(start) });
		}
		return ret;
	}

	/**
	 * One row per newline-separated line; String.split drops trailing empty strings, so "a\n\n"
	 * yields a single row. Null or empty text yields an empty list, and without keepPrefix every
	 * prefix is "".
	 */
	public static List splitLines(final String text, final Paint paint, final float maxWidth, final boolean keepPrefix) {
		final List ret = new ArrayList();
		if (!TextUtils.isEmpty(text)) {
			for (final String line : text.split("\n")) {
				if (keepPrefix) {
					ret.add(splitLabelPrefix(line, paint, maxWidth));
				} else {
					ret.add(new String[] { "", line });
				}
			}
		}
		return ret;
	}

	/**
	 * Style codes accumulate on the paint: i sets skew -0.6, u underline, s strike-through, b fake
	 * bold, and r clears all four. Case is ignored, and any other character leaves the paint
	 * unchanged.
	 */
	public static void applyStyleCode(final char c, final Paint p) {
		switch (c) {
			case 'I':
			case 'i': {
				p.setTextSkewX(-0.6f);
				break;
			}
			case 'U':
			case 'u': {
				p.setUnderlineText(true);
				break;
			}
			case 'S':
			case 's': {
				p.setStrikeThruText(true);
				break;
			}
			case 'B':
			case 'b': {
				p.setFakeBoldText(true);
				break;
			}
			case 'R':
			case 'r': {
				p.setFakeBoldText(false);
				p.setTextSkewX(0.0f);
				p.setStrikeThruText(false);
				p.setUnderlineText(false);
				break;
			}
		}
	}

	/**
	 * Moves both endpoints by half the stroke width along the normal (-slope, 1), toward larger y,
	 * so the stroke lies on one side of the given line instead of being centred on it. A
	 * horizontal line at y 10 with width 4 is drawn at y 12 and covers 10 to 14; slope 1 moves
	 * each point by about (-1.41, +1.41). Both slope branches compute the same vector, and
	 * vertical lines never reach here because drawLine handles them first.
	 */
	public static void expandLinePoints(final double slope, final float[] arr, final float width) {
		final float offset = width / 2.0f;
		if (slope > 0.0) {
			final double delta_y = 1.0 / Math.sqrt(Math.pow(slope, 2.0) + 1.0) * offset;
			final double delta_x = slope * delta_y;
			arr[0] = (float) (arr[0] - delta_x);
			arr[1] = (float) (arr[1] + delta_y);
			arr[2] = (float) (arr[2] - delta_x);
			arr[3] = (float) (arr[3] + delta_y);
		} else if (slope < 0.0) {
			final double delta_y = 1.0 / Math.sqrt(Math.pow(slope, 2.0) + 1.0) * offset;
			final double delta_x = Math.abs(slope) * delta_y;
			arr[0] = (float) (arr[0] + delta_x);
			arr[1] = (float) (arr[1] + delta_y);
			arr[2] = (float) (arr[2] + delta_x);
			arr[3] = (float) (arr[3] + delta_y);
		} else {
			arr[1] += offset;
			arr[3] += offset;
		}
	}

	/**
	 * The letters recognised after a backslash, the same set that applyStyleCode handles.
	 */
	public static boolean isStyleCode(final char c) {
		return c == 'r' || c == 'R' || c == 'b' || c == 'B' || c == 'i' || c == 'I' || c == 's' || c == 'S' || c == 'u' || c == 'U';
	}

	/**
	 * Splits "Name:Bob" into {"Name:", "Bob"} at the earlier of an ASCII colon and a full-width
	 * colon, keeping the colon in the prefix. A colon at index 0 does not count, and with no
	 * qualifying colon the line is returned whole as the value. The prefix is only split off when
	 * it is narrower than maxWidth, or when maxWidth is not positive.
	 */
	public static String[] splitLabelPrefix(final String s, final Paint paint, final float maxWidth) {
		final String[] ret = { "", s };
		int n = s.indexOf(':');
		final int fullWidth = s.indexOf('\uFF1A');
		if (n > 0 && fullWidth > 0) {
			if (n > fullWidth) {
				n = fullWidth;
			}
		} else if (n <= 0) {
			n = fullWidth;
		}
		if (n <= 0) {
			return ret;
		}
		final String prefix = s.substring(0, n + 1);
		if (maxWidth <= 0.0f || paint.measureText(prefix) < maxWidth) {
			ret[0] = s.substring(0, n + 1);
			ret[1] = s.substring(n + 1);
		}
		return ret;
	}

	/**
	 * Counterpart of widthForRotation: at 90 and 270 the box width limits how many lines fit.
	 */
	public static float heightForRotation(final float width, final float height, final int rotation) {
		if (rotation == 90 || rotation == 270) {
			return width;
		}
		return height;
	}

	/**
	 * Width of one line as drawTextBlock draws it. Style codes take no width and are applied to
	 * the given paint, so callers pass a copy, and that copy ends in the style in force at the
	 * line's end. When italic text is reset, or the line ends in italics, the last character's
	 * advance is replaced by its glyph bounds width (plus 1 at the end) to cover the slanted
	 * overhang.
	 */
	public static float measureStyledWidth(final String text, final Paint paint) {
		if (text == null) {
			return 0.0f;
		}
		Paint p = new Paint(paint);
		float skewX = 0.0f;
		char lastC = ' ';
		float lastW = 0.0f;
		boolean oddCode = false;
		float width = 0.0f;
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			if (c != '\\' || oddCode) {
				if (oddCode) {
					if (isStyleCode(c)) {
						oddCode = false;
						// p holds the paint as it was when the last character was measured, so the
						// bounds use that character's own style.
						if (skewX < 0.0f && lastC != ' ' && (c == 'r' || c == 'R')) {
							final Rect bounds = new Rect();
							p.getTextBounds("" + lastC, 0, 1, bounds);
							width = width - lastW + bounds.width();
							lastC = ' ';
						}
						applyStyleCode(c, paint);
						continue;
					}
					oddCode = false;
				}
				final float[] widthArray = { 0.0f };
				paint.getTextWidths(String.valueOf(c), widthArray);
				lastW = widthArray[0];
				width += lastW;
				skewX = paint.getTextSkewX();
				p = new Paint(paint);
				lastC = c;
			} else {
				oddCode = true;
			}
		}
		if (skewX < 0.0f && lastC != ' ') {
			final Rect bounds = new Rect();
			paint.getTextBounds("" + lastC, 0, 1, bounds);
			width = width - lastW + (bounds.width() + 1);
		}
		return width;
	}

	/**
	 * Widest label prefix over all lines; a line whose prefix was too wide to split has an empty
	 * prefix and contributes 0.
	 */
	public static float measurePrefixWidth(final String text, final Paint paint, final float maxWidth) {
		if (TextUtils.isEmpty(text)) {
			return 0.0f;
		}
		float prefixWidth = 0.0f;
		for (final String[] lineItem : (List<String[]>) splitLines(text, paint, maxWidth, true)) {
			final float pw = paint.measureText(lineItem[0]);
			if (pw > prefixWidth) {
				prefixWidth = pw;
			}
		}
		return prefixWidth;
	}

	/**
	 * Returns a new ARGB_8888 bitmap and never recycles the input, so the caller owns both. A
	 * non-zero rotation turns about the centre with filtering and yields the rotated image's
	 * bounding box: 100 by 40 at 90 degrees becomes 40 by 100. Returns null for null input or when
	 * memory runs out while rotating.
	 */
	public static Bitmap rotateBitmap(final Bitmap bitmap, final int rotation) {
		if (bitmap == null) {
			return null;
		}
		Bitmap ret = null;
		if (rotation != 0) {
			final Matrix matrix = new Matrix();
			matrix.setRotate(rotation, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
			try {
				ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError outOfMemoryError) {
				return null;
			}
			// The rotated bitmap is redrawn into a fresh ARGB_8888 copy, and the intermediate is
			// recycled.
			final Bitmap copy = Bitmap.createBitmap(ret.getWidth(), ret.getHeight(), Bitmap.Config.ARGB_8888);
			final Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			final Canvas canvas = new Canvas(copy);
			canvas.drawBitmap(ret, 0.0f, 0.0f, paint);
			ret.recycle();
			ret = copy;
		} else {
			ret = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			final Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			final Canvas canvas = new Canvas(ret);
			canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
		}
		return ret;
	}

	/**
	 * Returns null when FileLocator finds no file or the font cannot be created; every Throwable
	 * from font creation is swallowed.
	 */
	public static Typeface loadTypeface(final String fontName) {
		final String path = FileLocator.find(fontName, 5601);
		if (path != null) {
			try {
				return Typeface.createFromFile(path);
			} catch (Throwable t) {}
		}
		return null;
	}

	/**
	 * Fills the oval inscribed in the box. Like the other drawing calls it first lets checkReady
	 * open a page and returns that error if it fails; the shared paint is left in STROKE, its
	 * default style.
	 */
	@Override
	public final int fillEllipse(final int x, final int y, final int width, final int height) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (width < 0 || height < 0) {
			return 1;
		}
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawOval(new RectF(this.toDots(x), this.toDots(y), this.toDots(x + width), this.toDots(y + height)), this.paint);
		this.paint.setStyle(Paint.Style.STROKE);
		return 0;
	}

	/**
	 * Renders text with inline style codes into a transparent bitmap, then rotates and aligns it
	 * into the box through drawBitmapAt. Here lineSpace selects the starting style: 1 bold, 2
	 * italic, 3 bold italic, 4 underline, 8 strike-through, anything else plain. Returns 1 for
	 * null text or bad sizes, 0 without drawing for blank text, and 2 when wrapping yields no
	 * lines.
	 */
	@Override
	public final int drawTextBlock(final String text, final int x, final int y, final int width, final int height, final int fontHeight, final int lineSpace) {
		final int result = this.checkReady();
		if (result != 0) {
			return result;
		}
		final Paint paintBold = new Paint(this.paint);
		switch (lineSpace) {
			case 1: {
				paintBold.setTextSkewX(0.0f);
				paintBold.setStrikeThruText(false);
				paintBold.setUnderlineText(false);
				paintBold.setFakeBoldText(true);
				break;
			}
			case 3: {
				paintBold.setStrikeThruText(false);
				paintBold.setUnderlineText(false);
				paintBold.setFakeBoldText(true);
				paintBold.setTextSkewX(-0.6f);
				break;
			}
			case 4: {
				paintBold.setFakeBoldText(false);
				paintBold.setTextSkewX(0.0f);
				paintBold.setStrikeThruText(false);
				paintBold.setUnderlineText(true);
				break;
			}
			case 8: {
				paintBold.setFakeBoldText(false);
				paintBold.setTextSkewX(0.0f);
				paintBold.setUnderlineText(false);
				paintBold.setStrikeThruText(true);
				break;
			}
			case 2: {
				paintBold.setFakeBoldText(false);
				paintBold.setStrikeThruText(false);
				paintBold.setUnderlineText(false);
				paintBold.setTextSkewX(-0.6f);
				break;
			}
			default: {
				paintBold.setFakeBoldText(false);
				paintBold.setTextSkewX(0.0f);
				paintBold.setStrikeThruText(false);
				paintBold.setUnderlineText(false);
				break;
			}
		}
		if (text == null || width < 0 || height < 0 || fontHeight < 0) {
			return 1;
		}
		if (text.trim() == null || text.trim().equalsIgnoreCase("")) {
			return 0;
		}
		// A fontHeight of 0 falls back to the box height, so a single line fills the box.
		final int fontHeightTemp = (fontHeight > 0) ? fontHeight : ((height > 0) ? height : 0);
		if (fontHeightTemp <= 0) {
			return 1;
		}
		final float w = this.toDots(width);
		final float h = this.toDots(height);
		float fontHeightF = this.toDots(fontHeightTemp);
		if (w < 0.0f || h < 0.0f || fontHeightF < 0.0f) {
			return 1;
		}
		if (fontHeightF <= 0.0f) {
			if (h <= 0.0f) {
				return 1;
			}
			fontHeightF = h;
		}
		// Lines wrap along the rotated axis, and a zero width means no wrapping at all.
		final float wrapWidth = widthForRotation(w, h, this.textRotation);
		final float wrapHeight = heightForRotation(w, h, this.textRotation);
		if (wrapWidth < 0.0f || wrapHeight < 0.0f) {
			return 1;
		}
		paintBold.setStyle(Paint.Style.FILL);
		paintBold.setTextSize(fontHeightF);
		final List strLinesWrap = wrapText(text, (wrapWidth > 0.0f) ? wrapWidth : Float.MAX_VALUE, new Paint(paintBold));
		if (strLinesWrap == null || strLinesWrap.size() <= 0) {
			return 2;
		}
		// paintTemp is shared across lines, so a style still on at one line's end applies to the
		// next, just as in the drawing loop below.
		final Paint paintTemp = new Paint(paintBold);
		float realWidth = 0.0f;
		for (final String line : (List<String>) strLinesWrap) {
			final float finalWidth = measureStyledWidth(line, paintTemp);
			realWidth = ((finalWidth > realWidth) ? finalWidth : realWidth);
		}
		// The scratch bitmap is as wide as the widest styled line, but never wider than the wrap
		// width.
		final float finalWidthF = (wrapWidth > 0.0f && realWidth > wrapWidth) ? wrapWidth : realWidth;
		// line spacing follows the paint that carries the requested text size
		final Paint.FontMetrics fontMetrics = paintBold.getFontMetrics();
		final float baseLineHeight = fontMetrics.descent - fontMetrics.ascent;
		final float realHeight = baseLineHeight * strLinesWrap.size() + 0.1f;
		// Height is the full line count times the line height, capped at the wrap height when one
		// is given.
		final float finalHeightF = (wrapHeight > 0.0f && realHeight > wrapHeight) ? wrapHeight : realHeight;
		final Bitmap textBitmap = createBlankBitmap((int) Math.round(Math.ceil(finalWidthF)), (int) Math.round(Math.ceil(finalHeightF)), Bitmap.Config.ARGB_8888, 0);
		final Canvas textCanvas = new Canvas(textBitmap);
		// Lines that fit: whole line heights, plus one more when the leftover exceeds the font
		// height. Height 100, line height 30 and font 25 give 3 (leftover 10); the count is then
		// held between 1 and the number of lines.
		int showLine = (int) (finalHeightF / baseLineHeight + ((finalHeightF % baseLineHeight > fontHeightF) ? 1 : 0));
		if (showLine <= 0) {
			showLine = 1;
		}
		if (showLine > strLinesWrap.size()) {
			showLine = strLinesWrap.size();
		}
		for (int i = 0; i < showLine; ++i) {
			final Paint linePaint = new Paint(paintBold);
			final float lineWidth = measureStyledWidth((String) strLinesWrap.get(i), linePaint);
			float pos = 0.0f;
			// Alignment inside the scratch bitmap: 1 centres, 2 right-aligns, other values start
			// at 0; negative offsets from over-wide lines are clamped to 0.
			switch (this.horizontalAlign) {
				case 1: {
					pos = (finalWidthF - lineWidth) / 2.0f;
					break;
				}
				case 2: {
					pos = finalWidthF - lineWidth;
					break;
				}
			}
			if (pos < 0.0f) {
				pos = 0.0f;
			}
			final String line = (String) strLinesWrap.get(i);
			Paint tmp = new Paint(paintBold);
			float lastW = 0.0f;
			float posX = 0.0f;
			float skewX = 0.0f;
			char lastC = ' ';
			boolean oddCode = false;
			// Characters are drawn one at a time so that style codes can switch paintBold
			// mid-line; the backslash and the code letter themselves are never drawn.
			for (int j = 0; j < line.length(); ++j) {
				final char c = line.charAt(j);
				if (c != '\\' || oddCode) {
					if (oddCode) {
						if (isStyleCode(c)) {
							oddCode = false;
							// Resetting after italic pulls the pen back to the last glyph's bounds
							// width, so positions here agree with the widths measured above.
							if (skewX < 0.0f && lastC != ' ' && (c == 'r' || c == 'R')) {
								final Rect bounds = new Rect();
								tmp.getTextBounds("" + lastC, 0, 1, bounds);
								posX = posX - lastW + bounds.width();
								lastC = ' ';
							}
							applyStyleCode(c, paintBold);
							continue;
						}
						oddCode = false;
					}
					// The baseline of row i is -ascent + i * line height, which puts the first
					// row's ascent at the top of the bitmap.
					textCanvas.drawText("" + c, pos + posX, -fontMetrics.ascent + i * baseLineHeight, paintBold);
					final float[] widthArray = { 0.0f };
					paintBold.getTextWidths("" + c, widthArray);
					lastW = widthArray[0];
					posX += lastW;
					skewX = paintBold.getTextSkewX();
					tmp = new Paint(paintBold);
					lastC = c;
				} else {
					oddCode = true;
				}
			}
		}
		// The scratch bitmap is placed into the full w by h box in dots; drawBitmapAt rotates it
		// and applies both alignments.
		this.drawBitmapAt(textBitmap, this.toDots(x), this.toDots(y), w, h, paintBold);
		return 0;
	}

	/**
	 * Threshold 192 makes the default drawing black and white; drawBitmapScaled treats 256 and 257
	 * differently.
	 */
	@Override
	public final int drawImageStreamDefault(final InputStream is, final int x, final int y, final int width, final int height) {
		return this.drawImageStream(is, x, y, width, height, 192);
	}

	@Override
	public final int getOffsetMode() {
		return this.offsetMode;
	}

	/**
	 * Values other than 0 to 3 return 1 and leave the alignment unchanged.
	 */
	@Override
	public final int setHorizontalAlign(final int align) {
		switch (align) {
			case 0:
			case 1:
			case 2: {
				this.horizontalAlign = align;
			}
			// falls through: 3 is accepted but leaves the alignment unchanged
			case 3: {
				return 0;
			}
			default: {
				return 1;
			}
		}
	}

	/**
	 * Decodes the whole stream with BitmapFactory and draws the result through drawBitmapScaled,
	 * returning 7 when decoding fails or throws. The decoded bitmap is recycled afterwards; the
	 * stream is left open for the caller.
	 */
	@Override
	public final int drawImageStream(final InputStream is, final int x, final int y, final int width, final int height, final int threshold) {
		if (is == null) {
			return 1;
		}
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null) {
				return 7;
			}
			return this.drawBitmapScaled(bitmap, x, y, width, height, threshold);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 7;
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Zero width and height keep the image at its decoded size.
	 */
	@Override
	public final int drawImageStreamAt(final InputStream is, final int x, final int y) {
		return this.drawImageStreamDefault(is, x, y, 0, 0);
	}

	/**
	 * Dashed line with a four-entry pattern: drawn, gap, drawn, gap.
	 */
	@Override
	public final int drawQuad(final int x1, final int y1, final int x2, final int y2, final int lineWidth, final int dash1, final int dash2, final int dash3, final int dash4) {
		return this.drawPolylinePoints(x1, y1, x2, y2, lineWidth, new int[] { dash1, dash2, dash3, dash4 }, 4);
	}

	/**
	 * Only affects conversions made after this call; startPage overwrites it whenever a printer is
	 * attached.
	 */
	@Override
	public final void setDpi(final int dpi) {
		this.dpi = dpi;
	}

	@Override
	public final int drawRoundRectFrame(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight, final int lineWidth) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (lineWidth < 0 || width < 0 || height < 0 || arcWidth < 0 || arcHeight < 0) {
			return 1;
		}
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(this.toDots(lineWidth));
		final int offset = this.halfLineWidth(lineWidth);
		final int suffix = this.frameOffset(lineWidth);
		final RectF rect = new RectF(this.toDots(x + offset), this.toDots(y + offset), this.toDots(x + width + suffix), this.toDots(y + height + suffix));
		this.canvas.drawRoundRect(rect, this.toDots(arcWidth), this.toDots(arcHeight), this.paint);
		return 0;
	}

	@Override
	public final int getTextRotation() {
		return this.textRotation;
	}

	/**
	 * Stroked oval, inset the same way as drawRoundRectFrame so that in offsetMode 1 the stroke
	 * stays inside the box.
	 */
	@Override
	public final int drawEllipseFrame(final int x, final int y, final int width, final int height, final int lineWidth) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (lineWidth < 0 || width < 0 || height < 0) {
			return 1;
		}
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(this.toDots(lineWidth));
		final int offset = this.halfLineWidth(lineWidth);
		final int suffix = this.frameOffset(lineWidth);
		final RectF rect = new RectF(this.toDots(x + offset), this.toDots(y + offset), this.toDots(x + width + suffix), this.toDots(y + height + suffix));
		this.canvas.drawOval(rect, this.paint);
		return 0;
	}

	/**
	 * Converts every value to dots and hands them to drawLine; a negative width returns 1.
	 */
	@Override
	public final int drawLineSegment(final int x1, final int y1, final int x2, final int y2, final int lineWidth) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (lineWidth < 0) {
			return 1;
		}
		return this.drawLine(this.toDots(x1), this.toDots(y1), this.toDots(x2), this.toDots(y2), this.toDots(lineWidth));
	}

	/**
	 * Null or empty names are ignored. Changing FONT_NAME while a paint exists rebuilds the shared
	 * paint at once, which also resets its colour, style and text size; without a paint, the next
	 * startPage picks the font up.
	 */
	@Override
	public final void setAttribute(final String name, final Object value) {
		if (!TextUtils.isEmpty(name)) {
			this.attributes.put(name, value);
			if (this.paint != null && "FONT_NAME".equals(name)) {
				this.paint = this.createDefaultPaint();
			}
		}
	}

	/**
	 * Offset along the bitmap's vertical axis inside the box; 1 always centres, so 100 available
	 * and 40 used give 30. With 2 the remainder goes before the bitmap for rotations 0 and 270,
	 * with 0 it does so for 90 and 180, and other combinations return 0. A negative result means
	 * the bitmap overhangs the box.
	 */
	public final float computeVerticalOffset(final float actualHeight, final float availableHeight) {
		switch (this.verticalAlign) {
			case 1: {
				return (availableHeight - actualHeight) / 2.0f;
			}
			case 2: {
				if (this.textRotation == 0 || this.textRotation == 270) {
					return availableHeight - actualHeight;
				}
				break;
			}
			default: {
				if (this.textRotation == 90 || this.textRotation == 180) {
					return availableHeight - actualHeight;
				}
				break;
			}
		}
		return 0.0f;
	}

	public final int toDeviceUnits(final float value) {
		if (this.unit == 1) {
			return Math.round((float)Math.ceil(value / this.getDotsPerMm() * 100.0f));
		}
		return Math.round((float)Math.ceil(value));
	}

	/**
	 * Draws in dots on the shared canvas. In offsetMode 1, non-vertical lines are moved off-centre
	 * by expandLinePoints; vertical lines, and every line in mode 0, are centred on the given
	 * points.
	 */
	public final int drawLine(final float startX, final float startY, final float endX, final float endY, final float lineWidth) {
		if (lineWidth < 0.0f) {
			return 1;
		}
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(lineWidth);
		if (this.offsetMode == 0) {
			this.canvas.drawLine(startX, startY, endX, endY, this.paint);
		} else if (startX == endX) {
			this.canvas.drawLine(startX, startY, endX, endY, this.paint);
		} else {
			final double slope = computeSlope(startX, startY, endX, endY);
			final float[] line = { startX, startY, endX, endY };
			expandLinePoints(slope, line, lineWidth);
			this.canvas.drawLine(line[0], line[1], line[2], line[3], this.paint);
		}
		return 0;
	}

	/**
	 * Half the line width by integer division in offsetMode 1 (5 gives 2), otherwise 0; it insets
	 * the near sides of frames.
	 */
	public final int halfLineWidth(final int lineWidth) {
		int offset = 0;
		if (this.offsetMode != 0) {
			offset += lineWidth / 2;
		}
		return offset;
	}

	public final int startPage(final int pageWidth, final int pageHeight, final int pageGap, int rotation, final int unit, final String title) {
		// rotation is given either as a quarter-turn count (0..3) or in degrees
		switch (rotation) {
			case 0:
			case 1:
			case 2:
			case 3: {
				rotation *= 90;
				break;
			}
			case 90:
			case 180:
			case 270: {
				break;
			}
			default: {
				return 1;
			}
		}
		if (pageWidth <= 0 || pageHeight <= 0 || pageGap < 0) {
			return 1;
		}
		if (unit != 1 && unit != 0) {
			return 1;
		}
		this.releasePages();
		if (this.printer != null) {
			this.dpi = this.printer.getPrinterInfo().printDpi;
		}
		this.unit = unit;
		this.pageHeight = this.toDots(pageHeight);
		this.pageWidth = this.toDots(pageWidth);
		this.pageRotation = rotation;
		this.title = title;
		this.canvas = new Canvas();
		this.paint = this.createDefaultPaint();
		this.pages = new LinkedList();
		this.spacing = this.toDots(pageGap);
		this.pageOpen = true;
		return 0;
	}

	/**
	 * Draws rows of label and value text into a scratch bitmap and places it through drawBitmapAt.
	 * With showLabel, labels form one column and values another. rowHeightRate adds that fraction
	 * of a line height between rows, and negative rates count as 0. A fontHeight of 0 falls back
	 * to the box height. The shared paint is left at the final text size, in STROKE style.
	 */
	public final int drawTextLines(final String text, final int x, final int y, final int width, final int height, int fontHeight, final float rowHeightRate, final boolean showLabel, final boolean wrapLine) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		float rowHeightRateTemp = rowHeightRate;
		if (rowHeightRateTemp < 0.0f) {
			rowHeightRateTemp = 0.0f;
		}
		if (fontHeight <= 0) {
			fontHeight = height;
		}
		if (TextUtils.isEmpty(text) || width < 0 || height < 0 || fontHeight <= 0) {
			return 1;
		}
		final float widthF = this.toDots(width);
		final float heightF = this.toDots(height);
		float fontHeightF = this.toDots(fontHeight);
		float wrapWidth = widthForRotation(widthF, heightF, this.textRotation);
		final float wrapHeight = heightForRotation(widthF, heightF, this.textRotation);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setTextSize(fontHeightF);
		final Paint.FontMetrics fm = this.paint.getFontMetrics();
		float baseLineHeight = fm.descent - fm.ascent;
		baseLineHeight += (fm.descent - fm.ascent) * rowHeightRateTemp;
		List anyWrap;
		if (wrapLine) {
			anyWrap = wrapLabelLines(text, wrapWidth, this.paint, showLabel);
		} else {
			anyWrap = splitLines(text, this.paint, Float.MAX_VALUE, showLabel);
		}
		// shrink the font until all lines fit into the available height
		while (wrapHeight > 0.0f && anyWrap.size() * baseLineHeight > wrapHeight) {
			// Each pass cuts the size by 5 percent (40, 38, 36.1, ...) and re-wraps, since a
			// smaller font can also need fewer rows.
			fontHeightF *= 0.95f;
			this.paint.setTextSize(fontHeightF);
			final Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
			baseLineHeight = fontMetrics.descent - fontMetrics.ascent;
			baseLineHeight += (fontMetrics.descent - fontMetrics.ascent) * rowHeightRateTemp;
			if (wrapLine) {
				anyWrap = wrapLabelLines(text, wrapWidth, this.paint, showLabel);
			} else {
				anyWrap = splitLines(text, this.paint, Float.MAX_VALUE, showLabel);
			}
		}
		float labelWidthMax = 0.0f;
		if (showLabel) {
			labelWidthMax = measurePrefixWidth(text, this.paint, wrapWidth);
		}
		// Without a width, the bitmap is as wide as the widest label column plus the widest value.
		if (wrapWidth <= 0.0f) {
			for (final String[] s : (List<String[]>) anyWrap) {
				final float rowWidth = labelWidthMax + ((TextUtils.isEmpty(s[1]) ? 0.0f : this.paint.measureText(s[1])));
				if (rowWidth > wrapWidth) {
					wrapWidth = rowWidth;
				}
			}
		}
		// Width left for the value column, which the alignment below centres or right-aligns
		// values within.
		final float valueWidth = wrapWidth - labelWidthMax;
		float realHeight = anyWrap.size() * baseLineHeight;
		if (wrapHeight > 0.0f && realHeight >= wrapHeight) {
			realHeight = wrapHeight;
		}
		final Bitmap textBitmap = createBlankBitmap((int) Math.round(Math.ceil(wrapWidth)), (int) Math.round(Math.ceil(realHeight)), Bitmap.Config.ARGB_8888, 0);
		final Canvas textCanvas = new Canvas(textBitmap);
		// Unwrapped rows wider than the box are squeezed horizontally only, keeping the row
		// height: a 300 wide row in a 200 box scales x by 2/3.
		if (!wrapLine) {
			final float textWidth = measureColumnsWidth(anyWrap, this.paint);
			if (textWidth > wrapWidth) {
				textCanvas.scale(wrapWidth / textWidth, 1.0f);
			}
		}
		for (int i = 0; i < anyWrap.size(); ++i) {
			final String[] rowInfo = (String[]) anyWrap.get(i);
			final String label = rowInfo[0];
			final String value = rowInfo[1];
			float labelWidth = 0.0f;
			if (!TextUtils.isEmpty(label)) {
				labelWidth = this.paint.measureText(label);
			}
			final float valueTextWidth = this.paint.measureText(value);
			float valuePosX = labelWidthMax;
			float labelPosX = 0.0f;
			// With labels present, alignment only moves the labels inside their column, and values
			// stay left-aligned after it; without labels it aligns the values. 1 centres and 2
			// right-aligns.
			switch (this.horizontalAlign) {
				case 1: {
					if (labelWidthMax > 0.0f) {
						labelPosX = (labelWidthMax - labelWidth) / 2.0f;
					} else {
						valuePosX = labelWidthMax + (valueWidth - valueTextWidth) / 2.0f;
					}
					break;
				}
				case 2: {
					if (labelWidthMax > 0.0f) {
						labelPosX = labelWidthMax - labelWidth;
					} else {
						valuePosX = labelWidthMax + valueWidth - valueTextWidth;
					}
					break;
				}
			}
			if (labelPosX < 0.0f) {
				labelPosX = 0.0f;
			}
			if (valuePosX < 0.0f) {
				valuePosX = 0.0f;
			}
			if (!TextUtils.isEmpty(rowInfo[0])) {
				// The baseline of row i is i * row height - ascent, so the first row's ascent
				// touches the top of the bitmap.
				textCanvas.drawText(rowInfo[0], labelPosX, i * baseLineHeight - fm.ascent, this.paint);
			}
			if (!TextUtils.isEmpty(rowInfo[1])) {
				textCanvas.drawText(rowInfo[1], valuePosX, i * baseLineHeight - fm.ascent, this.paint);
			}
		}
		this.drawBitmapAt(textBitmap, this.toDots(x), this.toDots(y), widthF, heightF, this.paint);
		this.paint.setStyle(Paint.Style.STROKE);
		return 0;
	}

	/**
	 * Returns the job's page bitmaps, or null while a page is still open or when there are none;
	 * collectPages marks them taken, so the caller then owns them.
	 */
	@Override
	public final List getPages() {
		final List ret = new ArrayList();
		return (this.collectPages(ret) != 0) ? null : ret;
	}

	/**
	 * Lays the text out in a WrappedText sized to rect with the given alignments and draws it at
	 * rect's top-left on the current page.
	 */
	public final WrappedText layoutTextRect(final Paint paint, final String text, final RectF rect, final float fontWeight, final float indent, final int alignH, final int alignV) {
		final WrappedText wt = new WrappedText(paint, text, 0.0f, 0.0f, 0.0f, false, alignH, alignV, rect.width(), rect.height());
		wt.draw(this.canvas, paint, rect.left, rect.top);
		return wt;
	}

	/**
	 * Dashed line with a two-entry pattern: drawn, then gap.
	 */
	@Override
	public final int drawPolyline(final int x1, final int y1, final int x2, final int y2, final int lineWidth, final int dash1, final int dash2) {
		return this.drawPolylinePoints(x1, y1, x2, y2, lineWidth, new int[] { dash1, dash2 }, 2);
	}

	/**
	 * Forwards align as the horizontal alignment, with vertical alignment 0.
	 */
	public final WrappedText layoutTextLine(final Paint paint, final String text, final RectF rect, final int align, final int flags) {
		return this.layoutTextRect(paint, text, rect, 0.0f, 0.0f, align, 0);
	}

	/**
	 * Values outside 0 to 2 return 1 and keep the old setting.
	 */
	@Override
	public final int setVerticalAlign(final int align) {
		switch (align) {
			case 0:
			case 1:
			case 2: {
				this.verticalAlign = align;
				return 0;
			}
			default: {
				return 1;
			}
		}
	}

	/**
	 * x and y are the top-left corner of the bounding square, not the centre.
	 */
	@Override
	public final int drawFilledCircle(final int x, final int y, final int diameter) {
		return this.fillEllipse(x, y, diameter, diameter);
	}

	/**
	 * Draws a dashed line from (sx, sy) to (ex, ey). Each opts entry is a piece length in caller
	 * units, and pieces alternate between drawn and skipped. Returns 1 for missing options, a
	 * negative width, a pattern without a usable positive entry, or a zero-length line.
	 */
	@Override
	public final int drawPolylinePoints(final int sx, final int sy, final int ex, final int ey, final int width, final int[] opts, final int segmentCount) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (opts == null || opts.length <= 0 || segmentCount <= 0 || width < 0) {
			return 1;
		}
		final float dotsWidth = this.toDots(width);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(dotsWidth);
		float startX;
		float startY;
		float endX;
		float endY;
		// Endpoints are ordered left to right, so walking from the start always advances in x; for
		// a vertical line the second point comes first.
		if (sx < ex) {
			startX = this.toDots(sx);
			startY = this.toDots(sy);
			endX = this.toDots(ex);
			endY = this.toDots(ey);
		} else {
			startX = this.toDots(ex);
			startY = this.toDots(ey);
			endX = this.toDots(sx);
			endY = this.toDots(sy);
		}
		final double lineLength = Math.sqrt(Math.pow(startX - endX, 2.0) + Math.pow(startY - endY, 2.0));
		// dash pattern repeated along the line; the last piece is cut to the line length
		List<Float> periodLength = null;
		// An entry of zero is allowed, but the pattern needs a positive entry among the first
		// segmentCount and no negative one. Entries alternate between drawn and skipped, starting
		// with drawn, and only the first segmentCount entries are used.
		if (opts.length > 0 && segmentCount > 0 && lineLength > 0.0) {
			boolean validPattern = false;
			for (int i = 0; i < opts.length; ++i) {
				final int entry = opts[i];
				if (entry < 0) {
					validPattern = false;
					break;
				}
				if (entry > 0 && i < segmentCount) {
					validPattern = true;
				}
			}
			if (validPattern) {
				periodLength = new ArrayList<>();
				int count = (opts.length < segmentCount) ? opts.length : segmentCount;
				int index = 0;
				double tmpLength = 0.0;
				while (tmpLength < lineLength && index < count) {
					final float piece = this.toDots(opts[index++]);
					if (piece < 0.0f) {
						validPattern = false;
						periodLength = null;
						break;
					}
					tmpLength += piece;
					periodLength.add(piece);
					if (index >= count) {
						index = 0;
					}
				}
				if (validPattern) {
					// Example in dots: a 90 long line with pattern {30, 20} collects 30, 20, 30,
					// 20, reaching 100, and the final 20 is then cut to 10.
					if (tmpLength > lineLength && periodLength.size() > 0) {
						index = periodLength.size() - 1;
						float lastPiece = (float) (periodLength.get(index) - (tmpLength - lineLength));
						if (lastPiece < 0.0f) {
							lastPiece = 0.0f;
						}
						periodLength.set(index, lastPiece);
					}
				}
			}
		}
		if (periodLength == null || periodLength.size() <= 0) {
			return 1;
		}
		final double slope = computeSlope(startX, startY, endX, endY);
		final float[] line = { startX, startY, 0.0f, 0.0f };
		boolean drawPiece = true;
		for (final float periodSegmentLength : periodLength) {
			double x2 = line[0];
			final double y1 = line[1];
			double y2;
			// Walks each piece along the line. An infinite slope means a vertical line, with
			// negative infinity running downward because the start then lies above the end.
			// Otherwise x advances by length / sqrt(1 + slope²), and y moves by length * |slope| /
			// sqrt(1 + slope²), downward for non-negative slopes; slope 0.75 and piece 10 move (8,
			// 6).
			if (slope == Double.NEGATIVE_INFINITY) {
				y2 = y1 + periodSegmentLength;
			} else if (slope == Double.POSITIVE_INFINITY) {
				y2 = y1 - periodSegmentLength;
			} else if (slope >= 0.0) {
				x2 += Math.sqrt(1.0 / (Math.pow(slope, 2.0) + 1.0)) * periodSegmentLength;
				y2 = y1 + periodSegmentLength * Math.sqrt(Math.pow(slope, 2.0) / (Math.pow(slope, 2.0) + 1.0));
			} else if (slope < 0.0) {
				x2 += Math.sqrt(1.0 / (Math.pow(slope, 2.0) + 1.0)) * periodSegmentLength;
				y2 = y1 - periodSegmentLength * Math.sqrt(Math.pow(slope, 2.0) / (Math.pow(slope, 2.0) + 1.0));
			} else {
				x2 = 0.0;
				y2 = 0.0;
			}
			line[2] = (float) x2;
			line[3] = (float) y2;
			// Only every other piece, starting with the first, is drawn. Each goes through
			// drawLine, so in offsetMode 1 every dash is shifted off-centre like a solid line.
			if (drawPiece) {
				final int r = this.drawLine(line[0], line[1], line[2], line[3], dotsWidth);
				if (r != 0) {
					return r;
				}
			}
			drawPiece = !drawPiece;
			line[0] = line[2];
			line[1] = line[3];
		}
		return 0;
	}

	/**
	 * Native size, with the default threshold 192.
	 */
	@Override
	public final int drawImageFile(final String path, final int x, final int y) {
		return this.drawImageFileSized(path, x, y, 0, 0);
	}

	@Override
	public final int drawImageFileSized(final String path, final int x, final int y, final int width, final int height) {
		return this.drawImageFileFull(path, x, y, width, height, 192);
	}

	/**
	 * Accepts quarter turns 0 to 3 or the degrees 90, 180 and 270 and stores degrees; anything
	 * else returns 1.
	 */
	@Override
	public final int setTextRotation(final int rotation) {
		if (rotation == 0 || rotation == 1 || rotation == 2 || rotation == 3) {
			this.textRotation = 90 * rotation;
			return 0;
		}
		if (rotation == 90 || rotation == 180 || rotation == 270) {
			this.textRotation = rotation;
			return 0;
		}
		return 1;
	}

	/**
	 * Rotates the bitmap by textRotation and positions the rotated copy inside the box at (x, y).
	 * At 90 and 270 the axes are swapped, so the vertical alignment decides the x offset and the
	 * horizontal alignment the y offset. Non-positive box sides count as 0, so centring and
	 * far-edge alignment then move the bitmap back past (x, y).
	 */
	public final void drawBitmapAligned(final Bitmap bitmap, final float x, final float y, final float scale, final float width, final float height, final Paint paint) {
		if (bitmap == null) {
			return;
		}
		final float rectWidth = (width > 0.0f) ? width : 0.0f;
		final float rectHeight = (height > 0.0f) ? height : 0.0f;
		final Bitmap transfered = rotateBitmap(bitmap, this.textRotation);
		float drawXF = 0.0f;
		float drawYF = 0.0f;
		switch (this.textRotation) {
			case 180: {
				drawXF = x + alignOffset(transfered.getWidth(), rectWidth);
				drawYF = y + computeVerticalOffset(transfered.getHeight(), rectHeight);
				break;
			}
			case 270: {
				drawXF = x + computeVerticalOffset(transfered.getWidth(), rectWidth);
				drawYF = y + alignOffset(transfered.getHeight(), rectHeight);
				break;
			}
			case 90: {
				drawXF = x + computeVerticalOffset(transfered.getWidth(), rectWidth);
				drawYF = y + alignOffset(transfered.getHeight(), rectHeight);
				break;
			}
			default: {
				drawXF = x + alignOffset(transfered.getWidth(), rectWidth);
				drawYF = y + computeVerticalOffset(transfered.getHeight(), rectHeight);
				break;
			}
		}
		this.canvas.drawBitmap(transfered, drawXF, drawYF, paint);
	}

	/**
	 * Suggests a font height, in caller units, at which the text wrapped to the box fits its
	 * height. Starting from likelyHeight it shrinks by 5 percent per step on a fresh default
	 * paint, leaving the shared paint untouched; invalid input returns likelyHeight unchanged. At
	 * 203 dpi with unit 1, 400 becomes 32 dots; one step gives 30.4 dots, returned as 381.
	 */
	@Override
	public final int fitFontSize(final String text, final int x, final int y, int width, int height, int likelyHeight, final float rowSpacing) {
		if (TextUtils.isEmpty(text) || width < 0 || height < 0 || likelyHeight <= 0) {
			return likelyHeight;
		}
		width = this.toDots(width);
		height = this.toDots(height);
		likelyHeight = this.toDots(likelyHeight);
		float wrapWidth;
		float wrapHeight;
		float nextHeight = likelyHeight;
		wrapWidth = widthForRotation(width, height, this.textRotation);
		wrapHeight = heightForRotation(width, height, this.textRotation);
		Paint p = this.createDefaultPaint();
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(nextHeight);
		Paint.FontMetrics fontMetrics = p.getFontMetrics();
		float rowHeight = fontMetrics.descent - fontMetrics.ascent + (fontMetrics.descent - fontMetrics.ascent) * rowSpacing;
		List strLinesWrap = wrapLabelLines(text, wrapWidth, p, false);
		while (wrapHeight > 0.0f && strLinesWrap.size() * rowHeight > wrapHeight) {
			nextHeight *= 0.95f;
			p.setTextSize(nextHeight);
			fontMetrics = p.getFontMetrics();
			rowHeight = fontMetrics.descent - fontMetrics.ascent + (fontMetrics.descent - fontMetrics.ascent) * rowSpacing;
			strLinesWrap = wrapLabelLines(text, wrapWidth, p, false);
		}
		likelyHeight = (int) (float) ((this.unit == 1) ? Math.ceil(nextHeight / this.getDotsPerMm() * 100.0f) : Math.ceil(nextHeight));
		return likelyHeight;
	}

	public final void drawBitmapAt(final Bitmap bitmap, final float x, final float y, final float width, final float height, final Paint paint) {
		this.drawBitmapAligned(bitmap, x, y, 0.0f, width, height, paint);
	}

	/**
	 * Discards the current job's pages, recycling them unless collectPages handed them out, and
	 * clears printPending.
	 */
	@Override
	public final int resetPage() {
		this.resetState();
		return 0;
	}

	/**
	 * Draws a linear barcode, optionally with human-readable digits, inside the box in dots. When
	 * the box is less than twice as wide as the encoded row, the bars keep that width (or shrink
	 * to the box) and follow horizontalAlign. A wider box stretches them across its full width.
	 * Returns 1 for bad input or when the rotated box height does not exceed the text size, and 2
	 * when encoding fails.
	 */
	@Override
	public final int drawBarcode(final String value, final int barcodeType, final int x, final int y, final int width, final int height, final int textSize) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (TextUtils.isEmpty(value) || width <= 0 || height <= 0 || textSize < 0) {
			return 1;
		}
		final int xi = this.toDots(x);
		final int yi = this.toDots(y);
		final int wi = this.toDots(width);
		int hi = this.toDots(height);
		final int dotsTextSize = this.toDots(textSize);
		final float areaHeight = heightForRotation(wi, hi, this.textRotation);
		if (areaHeight <= dotsTextSize) {
			return 1;
		}
		Map hints = null;
		// Types 61, 62 and 63 force code set A, B or C through the FORCE_CODE_SET hint; other
		// types encode without hints.
		switch (barcodeType) {
			case 61: {
				hints = new HashMap();
				hints.put(EncodeHintType.FORCE_CODE_SET, "A");
				break;
			}
			case 62: {
				hints = new HashMap();
				hints.put(EncodeHintType.FORCE_CODE_SET, "B");
				break;
			}
			case 63: {
				hints = new HashMap();
				hints.put(EncodeHintType.FORCE_CODE_SET, "C");
				break;
			}
		}
		final LinearBarcodeWriter writer = new LinearBarcodeWriter(LabelPrinterApi.BarcodeFormat.fromCode(barcodeType), hints);
		final EncodeResult result = writer.encode(value, 0, 0);
		if (result == null || result.matrix == null) {
			return 2;
		}
		this.barcodeInfo = result.options;
		final Bitmap barCode = LinearBarcodeWriter.rowToBitmap(result.matrix, 1, Color.BLACK, Color.WHITE);
		final boolean needDrawLabel = dotsTextSize > 0;
		// bars that extend into the text line (guard bars of EAN/UPC codes)
		Bitmap markMatrix = null;
		// markMatrix is only built for the types listed, and only when digits are drawn; each Span
		// gives a start and a length on the encoded row, such as 0, 46 and 92, each 3 long.
		if (result.matrix != null && needDrawLabel) {
			switch (barcodeType) {
				case 22:
				case 29: {
					final List markInfo = new ArrayList();
					markInfo.add(new LinearBarcodeWriter.Span(0, 3));
					markInfo.add(new LinearBarcodeWriter.Span(46, 3));
					markInfo.add(new LinearBarcodeWriter.Span(92, 3));
					markMatrix = LinearBarcodeWriter.rowToBitmapMarked(result.matrix, 1, Color.BLACK, Color.WHITE, markInfo);
					break;
				}
				case 21: {
					final List markInfo = new ArrayList();
					markInfo.add(new LinearBarcodeWriter.Span(0, 3));
					markInfo.add(new LinearBarcodeWriter.Span(46, 5));
					markMatrix = LinearBarcodeWriter.rowToBitmapMarked(result.matrix, 1, Color.BLACK, Color.WHITE, markInfo);
					break;
				}
				case 20: {
					final List markInfo = new ArrayList();
					markInfo.add(new LinearBarcodeWriter.Span(0, 10));
					markInfo.add(new LinearBarcodeWriter.Span(46, 3));
					markInfo.add(new LinearBarcodeWriter.Span(85, 10));
					markMatrix = LinearBarcodeWriter.rowToBitmapMarked(result.matrix, 1, Color.BLACK, Color.WHITE, markInfo);
					break;
				}
				case 23: {
					final List markInfo = new ArrayList();
					markInfo.add(new LinearBarcodeWriter.Span(0, 3));
					markInfo.add(new LinearBarcodeWriter.Span(32, 3));
					markInfo.add(new LinearBarcodeWriter.Span(64, 3));
					markMatrix = LinearBarcodeWriter.rowToBitmapMarked(result.matrix, 1, Color.BLACK, Color.WHITE, markInfo);
					break;
				}
			}
		}
		float widthRate = (float) wi / barCode.getWidth();
		int startX = 0;
		int areaWidth = 0;
		// A 150 wide box with a 95 wide row gives rate 1.58, so the bars stay 95 wide and centring
		// places them at (55 + 1) / 2 = 28. A 60 wide box shrinks them to 60 at offset 0.
		if (widthRate < 2.0f) {
			widthRate = Math.min(1.0f, widthRate);
			startX = Math.max(wi - barCode.getWidth(), 0);
			areaWidth = Math.min(barCode.getWidth(), wi);
			switch (this.getHorizontalAlign()) {
				case 0: {
					startX = 0;
					break;
				}
				case 2: {
					break;
				}
				default: {
					startX = (startX + 1) / 2;
					break;
				}
			}
		} else {
			// Stretched across the whole width: startX is an offset from xi, as above.
			startX = 0;
			areaWidth = wi;
		}
		int labelHeight = 0;
		if (dotsTextSize > 0) {
			// The digits come from the encoder's content rather than from value, and type 24
			// prints them between asterisks.
			final String label = StringUtils.emptyIfNull((this.barcodeInfo != null) ? this.barcodeInfo.content : null);
			String showLabel = label;
			if (barcodeType == 24) {
				showLabel = "*" + label + "*";
			}
			final Paint p = this.createDefaultPaint();
			p.setStyle(Paint.Style.FILL);
			p.setTextSize((float) dotsTextSize);
			final float baseLineHeight = WrappedText.measureLineHeight(p);
			final float realLabelHeight = WrappedText.splitLines(showLabel).length * baseLineHeight;
			// These four types reserve 7 columns of the encoded row on each side for the digits
			// printed outside the bars, so the row counts as 14 wider. A 300 wide box and a 95
			// wide row give rate 300 / 109 = 2.75, a margin of 19 on each side and 262 for the
			// bars.
			if (barcodeType == 29 || barcodeType == 20 || barcodeType == 21 || barcodeType == 22) {
				// leave room of 7 modules on each side for the outer digits
				widthRate = (float) wi / (barCode.getWidth() + 14);
				int rightMargin;
				if (widthRate < 2.0f) {
					widthRate = Math.min(1.0f, widthRate);
					// A 150 wide box gives rate 1; the remainder is 41, so centring puts the start
					// at 21 + 7 = 28 and the right margin at 20 + 7 = 27, leaving 95 for the bars.
					final int remainderW = wi - barCode.getWidth() - 14;
					final int offsetL = wi - barCode.getWidth() - 13;
					rightMargin = remainderW;
					switch (this.getHorizontalAlign()) {
						case 0: {
							break;
						}
						case 2: {
							startX = remainderW;
							rightMargin = 0;
							break;
						}
						default: {
							startX = offsetL / 2;
							rightMargin = remainderW / 2;
							break;
						}
					}
					final float margin = widthRate * 7.0f;
					rightMargin = (int) (rightMargin + margin);
					startX = (int) (startX + margin);
				} else {
					startX = (int) (widthRate * 7.0f);
					rightMargin = startX;
				}
				areaWidth = wi - (rightMargin + startX);
				// For type 29 the bars move down and lose one text line of height, making room for
				// the caption above them.
				if (barcodeType == 29) {
					labelHeight = (int) (0.0f * widthRate + baseLineHeight);
					hi -= labelHeight;
				}
			}
			// The bars also lose the height of all label lines, so the digits fit below them
			// inside the box.
			hi = (int) (hi - realLabelHeight);
			// Digit groups sit at fixed column offsets from the bar start, scaled by widthRate,
			// with the first and last digits placed outside the bars. The substrings need content
			// of at least 12 characters for type 20, 8 for types 21 and 23, and 13 for types 22
			// and 29.
			if (areaWidth > 0 && hi > 0 && markMatrix != null) {
				final int drawY = yi + labelHeight + hi;
				final float waterLineY = drawY;
				final int drawX = xi + startX;
				final float address = drawX;
				final float fullBarCodeWidth = address + areaWidth;
				switch (barcodeType) {
					case 20: {
						this.layoutTextLine(p, showLabel.substring(1, 6), new RectF(address + 11.0f * widthRate, waterLineY, address + 45.0f * widthRate, waterLineY + baseLineHeight), 3, 0);
						this.layoutTextLine(p, showLabel.substring(6, 11), new RectF(address + 50.0f * widthRate, waterLineY, address + 84.0f * widthRate, waterLineY + baseLineHeight), 3, 0);
						this.layoutTextLine(p, showLabel.substring(0, 1), new RectF(address - 7.0f * widthRate, waterLineY, address - widthRate, waterLineY + baseLineHeight), 2, 0);
						this.layoutTextLine(p, showLabel.substring(11, 12), new RectF(fullBarCodeWidth + widthRate, waterLineY, fullBarCodeWidth + 7.0f * widthRate, waterLineY + baseLineHeight), 0, 0);
						break;
					}
					case 21: {
						this.layoutTextLine(p, showLabel.substring(1, 7), new RectF(address + 4.0f * widthRate, waterLineY, address + 45.0f * widthRate, waterLineY + baseLineHeight), 3, 0);
						this.layoutTextLine(p, showLabel.substring(0, 1), new RectF(address - 7.0f * widthRate, waterLineY, address - widthRate, waterLineY + baseLineHeight), 2, 0);
						this.layoutTextLine(p, showLabel.substring(7, 8), new RectF(fullBarCodeWidth + widthRate, waterLineY, fullBarCodeWidth + 7.0f * widthRate, waterLineY + baseLineHeight), 0, 0);
						break;
					}
					case 23: {
						this.layoutTextLine(p, showLabel.substring(0, 4), new RectF(address + 4.0f * widthRate, waterLineY, address + 31.0f * widthRate, waterLineY + baseLineHeight), 3, 0);
						this.layoutTextLine(p, showLabel.substring(4, 8), new RectF(address + 36.0f * widthRate, waterLineY, address + 63.0f * widthRate, waterLineY + baseLineHeight), 3, 0);
						break;
					}
					case 29: {
						final StringBuilder isbn = new StringBuilder();
						isbn.append("ISBN ");
						isbn.append(showLabel.substring(0, 3));
						isbn.append("-");
						isbn.append(showLabel.substring(3, 4));
						isbn.append("-");
						isbn.append(showLabel.substring(4, 7));
						isbn.append("-");
						isbn.append(showLabel.substring(7, 12));
						isbn.append("-");
						isbn.append(showLabel.substring(12, 13));
						// the ISBN caption goes above the bars, the digits below as for case 22
						this.layoutTextLine(p, isbn.toString(), new RectF(address, yi, address + areaWidth, yi + baseLineHeight), 1, 0);
					}
					case 22: {
						this.layoutTextLine(p, showLabel.substring(1, 7), new RectF(address + 4.0f * widthRate, waterLineY, address + 45.0f * widthRate, waterLineY + baseLineHeight), 3, 0);
						this.layoutTextLine(p, showLabel.substring(7, 13), new RectF(address + 50.0f * widthRate, waterLineY, address + 91.0f * widthRate, waterLineY + baseLineHeight), 3, 0);
						this.layoutTextLine(p, showLabel.substring(0, 1), new RectF(address - 7.0f * widthRate, waterLineY, address - widthRate, waterLineY + baseLineHeight), 2, 0);
						break;
					}
				}
				// The marked row is stretched over the bars' width from the top of the digit row,
				// half a text line plus 1 high.
				final Rect dstRect = new Rect(drawX, drawY, drawX + areaWidth, (int) (baseLineHeight / 2.0f + 1.0f) + drawY);
				this.canvas.drawBitmap(markMatrix, null, dstRect, this.paint);
			} else {
				// Without a marked row, the whole label is laid out as one box under the bars, as
				// wide as the bars.
				this.layoutTextLine(p, showLabel, new RectF(xi + startX, yi + hi, xi + startX + areaWidth, realLabelHeight + (yi + hi)), 1, 0);
			}
		}
		// The bars are skipped when no width or height remains after margins and label lines, even
		// though the label may already have been drawn.
		if (areaWidth > 0 && hi > 0) {
			this.canvas.drawBitmap(barCode, null, new Rect(xi + startX, yi + labelHeight, xi + startX + areaWidth, yi + labelHeight + hi), this.paint);
		}
		barCode.recycle();
		if (markMatrix != null) {
			markMatrix.recycle();
		}
		return ret;
	}

	/**
	 * Fills from (x, y) to (x + width, y + height), converting each corner separately, then
	 * returns the paint to STROKE.
	 */
	@Override
	public final int fillRect(final int x, final int y, final int width, final int height) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (width < 0 || height < 0) {
			return 1;
		}
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawRect(this.toDots(x), this.toDots(y), this.toDots(width + x), this.toDots(height + y), this.paint);
		this.paint.setStyle(Paint.Style.STROKE);
		return 0;
	}

	/**
	 * Stroked rectangle, inset the same way as drawRoundRectFrame.
	 */
	@Override
	public final int drawRectOutline(final int x, final int y, final int width, final int height, final int lineWidth) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (lineWidth < 0 || width < 0 || height < 0) {
			return 1;
		}
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(this.toDots(lineWidth));
		final int offset = this.halfLineWidth(lineWidth);
		final int suffix = this.frameOffset(lineWidth);
		this.canvas.drawRect(this.toDots(x + offset), this.toDots(y + offset), this.toDots(x + width + suffix), this.toDots(y + height + suffix), this.paint);
		return 0;
	}

	/**
	 * 203 dpi gives about 7.99 dots per millimetre.
	 */
	public final float getDotsPerMm() {
		return this.dpi / 25.4f;
	}

	/**
	 * Makes sure a page is ready to draw on. Without an open job it reopens one through startPage
	 * with the current settings converted back to caller units, so drawing before any startPage
	 * gets a page of about 800 dots square. It returns 0 while the current page is started;
	 * otherwise it appends a new bitmap truncated to whole dots, points the shared canvas at it
	 * and fills it with backgroundColor.
	 */
	@Override
	public final int beginPage() {
		if (this.canvas == null || this.paint == null || this.pages == null || !this.pageOpen) {
			final int ret = this.startPage(this.toDeviceUnits(this.pageWidth), this.toDeviceUnits(this.pageHeight), this.toDeviceUnits(this.spacing), this.pageRotation, this.unit, this.title);
			// A job reopened here is not a checked one, so a later commitPage ends it.
			this.printPending = false;
			if (ret != 0) {
				return ret;
			}
		}
		if (this.pages.size() > 0 && this.pageStarted) {
			return 0;
		}
		final Bitmap page = Bitmap.createBitmap((int) this.pageWidth, (int) this.pageHeight, Bitmap.Config.ARGB_8888);
		this.pages.add(page);
		this.canvas.setBitmap(page);
		this.canvas.drawColor(this.backgroundColor);
		this.pageStarted = true;
		return 0;
	}

	/**
	 * Horizontal counterpart of computeVerticalOffset; 1 always centres. With 2 the remainder goes
	 * before the bitmap for rotations 0 and 90, with 0 it does so for 180 and 270, and other
	 * combinations return 0. For example, 2 with 200 available and 50 used gives 150.
	 */
	public final float alignOffset(final float actualWidth, final float availableWidth) {
		switch (this.horizontalAlign) {
			case 1: {
				return (availableWidth - actualWidth) / 2.0f;
			}
			case 2: {
				if (this.textRotation == 0 || this.textRotation == 90) {
					return availableWidth - actualWidth;
				}
				break;
			}
			default: {
				if (this.textRotation == 180 || this.textRotation == 270) {
					return availableWidth - actualWidth;
				}
				break;
			}
		}
		return 0.0f;
	}

	/**
	 * Finishes the job. With no page drawn it releases everything and returns 5. Otherwise it
	 * rotates every page by pageRotation and closes the job, so getPages can take the pages. 90
	 * turns pages 90 degrees clockwise and 270 by -90, turning a 400 by 300 page into 300 by 400.
	 * A page for which memory runs out stays unrotated.
	 */
	@Override
	public final int endPage() {
		if (this.pages == null || this.pages.size() <= 0) {
			this.resetState();
			return 5;
		}
		if (this.pageOpen && this.pages != null) {
			int radius;
			switch (this.pageRotation) {
				case 1:
				case 90: {
					radius = 90;
					break;
				}
				case 2:
				case 180: {
					radius = 180;
					break;
				}
				case 3:
				case 270: {
					radius = -90;
					break;
				}
				default: {
					// unrotated pages are kept as they are
					this.pageStarted = false;
					this.pageOpen = false;
					this.printPending = false;
					return 0;
				}
			}
			for (int i = 0; i < this.pages.size(); ++i) {
				if (this.pages.get(i) != null) {
					final Matrix matrix = new Matrix();
					matrix.setRotate(radius, ((Bitmap) this.pages.get(i)).getWidth() / 2.0f, ((Bitmap) this.pages.get(i)).getHeight() / 2.0f);
					try {
						final Bitmap tmp = Bitmap.createBitmap((Bitmap) this.pages.get(i), 0, 0, ((Bitmap) this.pages.get(i)).getWidth(), ((Bitmap) this.pages.get(i)).getHeight(), matrix, true);
						this.pages.set(i, tmp);
					} catch (OutOfMemoryError ex) {}
				}
			}
		}
		this.pageStarted = false;
		this.pageOpen = false;
		this.printPending = false;
		return 0;
	}

	/**
	 * Accepts 0 or 1 only; other values return 1 and keep the old mode.
	 */
	@Override
	public final int setOffsetMode(final int mode) {
		switch (mode) {
			case 0:
			case 1: {
				this.offsetMode = mode;
				return 0;
			}
			default: {
				return 1;
			}
		}
	}

	/**
	 * After startPageChecked this only closes the current page, so the next drawing call starts a
	 * new page in the same job; otherwise it ends the whole job through endPage.
	 */
	@Override
	public final int commitPage() {
		if (!this.printPending) {
			return this.endPage();
		}
		this.pageStarted = false;
		return 0;
	}

	@Override
	public final int drawCircleFrame(final int x, final int y, final int diameter, final int lineWidth) {
		return this.drawEllipseFrame(x, y, diameter, diameter, lineWidth);
	}

	/**
	 * Amount added to a frame's far edges: minus half the line width in offsetMode 1, minus the
	 * full width in mode 0, where the near edges get no inset.
	 */
	public final int frameOffset(final int lineWidth) {
		return (this.offsetMode != 0) ? (-(lineWidth / 2)) : (-lineWidth);
	}

	/**
	 * Draws label and value text with one style for the whole call, chosen by lineSpace (1 bold, 2
	 * italic, 3 bold italic, 4 underline, 8 strike-through, 0 plain), through drawTextLines. Blank
	 * text returns 1 before any page is opened.
	 */
	@Override
	public final int drawStyledText(final String text, final int x, final int y, final int width, final int height, final int fontHeight, final int lineSpace, final float rowHeightRate, final boolean showPrefix, final boolean autoWrap) {
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
			return 1;
		}
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		// When FONT_ANTI_COLOR parses as true, the box is first filled black and the text drawn in
		// white (-1); the fill takes caller units.
		final BooleanValue antiColor = BooleanValue.parse(this.attributes.get("FONT_ANTI_COLOR"));
		if (antiColor != null && antiColor.value) {
			this.paint.setColor(Color.BLACK);
			this.fillRect(x, y, width, height);
			this.paint.setColor(-1);
		} else {
			this.paint.setColor(Color.BLACK);
		}
		// The style is set on the shared paint only for this call and is reset afterwards. Any
		// other lineSpace value is rejected with 1.
		// The shared paint is black again afterwards, also after inverted text.
		try {
			switch (lineSpace) {
				case 1: {
					this.paint.setFakeBoldText(true);
					final int tmp = this.drawTextLines(text, x, y, width, height, fontHeight, rowHeightRate, showPrefix, autoWrap);
					this.paint.setFakeBoldText(false);
					return tmp;
				}
				case 3: {
					this.paint.setFakeBoldText(true);
					this.paint.setTextSkewX(-0.6f);
					final int tmp = this.drawTextLines(text, x, y, width, height, fontHeight, rowHeightRate, showPrefix, autoWrap);
					this.paint.setFakeBoldText(false);
					this.paint.setTextSkewX(0.0f);
					return tmp;
				}
				case 4: {
					this.paint.setUnderlineText(true);
					final int tmp = this.drawTextLines(text, x, y, width, height, fontHeight, rowHeightRate, showPrefix, autoWrap);
					this.paint.setUnderlineText(false);
					return tmp;
				}
				case 8: {
					this.paint.setStrikeThruText(true);
					final int tmp = this.drawTextLines(text, x, y, width, height, fontHeight, rowHeightRate, showPrefix, autoWrap);
					this.paint.setStrikeThruText(false);
					return tmp;
				}
				case 2: {
					this.paint.setTextSkewX(-0.6f);
					final int tmp = this.drawTextLines(text, x, y, width, height, fontHeight, rowHeightRate, showPrefix, autoWrap);
					this.paint.setTextSkewX(0.0f);
					return tmp;
				}
				case 0: {
					return this.drawTextLines(text, x, y, width, height, fontHeight, rowHeightRate, showPrefix, autoWrap);
				}
				default: {
					return 1;
				}
			}
		} finally {
			this.paint.setColor(Color.BLACK);
		}
	}

	/**
	 * Filled counterpart of drawRoundRectFrame, without any inset; the paint returns to STROKE
	 * afterwards.
	 */
	@Override
	public final int fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (width < 0 || height < 0 || arcWidth < 0 || arcHeight < 0) {
			return 1;
		}
		this.paint.setStyle(Paint.Style.FILL);
		final RectF rect = new RectF(this.toDots(x), this.toDots(y), this.toDots(x + width), this.toDots(y + height));
		this.canvas.drawRoundRect(rect, this.toDots(arcWidth), this.toDots(arcHeight), this.paint);
		this.paint.setStyle(Paint.Style.STROKE);
		return 0;
	}

	@Override
	public final int getHorizontalAlign() {
		return this.horizontalAlign;
	}

	/**
	 * Converts caller units to dots, rounding up: with unit 1 at 203 dpi, 1000 (10 mm) gives
	 * ceil(79.92) = 80. With unit 0, values pass through unchanged.
	 */
	public final int toDots(final int value) {
		if (this.unit == 1) {
			return (int)Math.ceil(value / 100.0f * this.getDotsPerMm());
		}
		return value;
	}

	@Override
	public final void setBackgroundColor(final int bgColor) {
		this.backgroundColor = bgColor;
	}

	/**
	 * Font lookup order: FONT_NAME (with ".ttf" appended when it has no dot), then three fixed
	 * font file names, then the system default. The paint is anti-aliased with subpixel text,
	 * black, in STROKE style; text size stays at the platform default.
	 */
	public final Paint createDefaultPaint() {
		final Paint ret = new Paint();
		final String fontName = (String) this.attributes.get("FONT_NAME");
		Typeface typeface = null;
		if (!TextUtils.isEmpty(fontName)) {
			typeface = loadTypeface((fontName.indexOf('.') < 0) ? (fontName + ".ttf") : fontName);
		}
		if (typeface == null) {
			typeface = loadTypeface("黑体.ttf");
		}
		if (typeface == null) {
			typeface = loadTypeface("SIMHEI.ttf");
		}
		if (typeface == null) {
			typeface = loadTypeface("FONT.ttf");
		}
		if (typeface == null) {
			typeface = Typeface.DEFAULT;
		}
		ret.setTypeface(typeface);
		ret.setAntiAlias(true);
		ret.setFilterBitmap(false);
		ret.setSubpixelText(true);
		ret.setDither(true);
		ret.setColor(Color.BLACK);
		ret.setStyle(Paint.Style.STROKE);
		return ret;
	}

	@Override
	public final int getVerticalAlign() {
		return this.verticalAlign;
	}

	/**
	 * Clears the job's state: page bitmaps are recycled unless collectPages handed them out, and
	 * canvas, paint and page flags are reset. printPending is left alone; resetState clears it as
	 * well.
	 */
	public final void releasePages() {
		if (this.pages != null) {
			if (!this.pagesTaken) {
				for (final Object page : this.pages) {
					((Bitmap) page).recycle();
				}
			}
			this.pages = null;
		}
		this.pagesTaken = false;
		this.canvas = null;
		this.paint = null;
		this.pageStarted = false;
		this.pageOpen = false;
	}

	/**
	 * Scales the image to the box, with sides swapped at 90 and 270 degrees, or keeps its own size
	 * along a side given as 0, then draws it through drawBitmapAt. threshold must lie between 0
	 * and 257, otherwise 1 is returned; 2 is returned when scaling or binarising yields nothing.
	 */
	public final int drawBitmapScaled(Bitmap src, final int x, final int y, final int width, final int height, final int threshold) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (src == null || width < 0 || height < 0 || threshold > 257 || threshold < 0) {
			return 1;
		}
		final float widthF = this.toDots(width);
		final float heightF = this.toDots(height);
		if (widthF < 0.0f || heightF < 0.0f) {
			return 1;
		}
		final float wrapWidth = widthForRotation(widthF, heightF, this.textRotation);
		final float wrapHeight = heightForRotation(widthF, heightF, this.textRotation);
		if (wrapWidth < 0.0f || wrapHeight < 0.0f) {
			return 1;
		}
		final float scaledWidth = ((wrapWidth <= 0.0f) ? src.getWidth() : wrapWidth);
		final float scaledHeight = ((wrapHeight <= 0.0f) ? src.getHeight() : wrapHeight);
		src = Bitmap.createScaledBitmap(src, Math.round((float) Math.ceil(scaledWidth)), Math.round((float) Math.ceil(scaledHeight)), false);
		if (src == null || src.getWidth() <= 0 || src.getHeight() <= 0) {
			return 2;
		}
		// 257: draw as is, 256: grayscale, anything else: black/white threshold
		if (threshold == 257) {
			this.drawBitmapAt(src, this.toDots(x), this.toDots(y), widthF, heightF, this.paint);
		} else if (threshold == 256) {
			final Paint paint = new Paint();
			final ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0.0f);
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
			final Bitmap dstImage = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.RGB_565);
			final Canvas canvas = new Canvas(dstImage);
			canvas.drawBitmap(src, 0.0f, 0.0f, paint);
			this.drawBitmapAt(dstImage, this.toDots(x), this.toDots(y), widthF, heightF, this.paint);
		} else {
			// For example, threshold 128 turns a pixel with grey value 127 black and one with 128
			// white.
			final Bitmap dstImage = binarizeBitmap(src, threshold);
			if (dstImage == null) {
				return 2;
			}
			this.drawBitmapAt(dstImage, this.toDots(x), this.toDots(y), widthF, heightF, this.paint);
		}
		return 0;
	}

	/**
	 * Wraps unless FONT_WRAP parses as false; label columns are off.
	 */
	@Override
	public final int drawTextAutoWrap(final String text, final int x, final int y, final int width, final int height, final int fontHeight, final int lineSpace, final float rowHeightRate) {
		final BooleanValue wrapLine = BooleanValue.parse(this.attributes.get("FONT_WRAP"));
		final boolean autoWrap = wrapLine == null || wrapLine.value;
		return this.drawStyledText(text, x, y, width, height, fontHeight, lineSpace, rowHeightRate, false, autoWrap);
	}

	public final void resetState() {
		this.releasePages();
		this.printPending = false;
	}

	/**
	 * Names containing "://" after the first character are loaded through loadBitmapFromUrl, which
	 * blocks the caller; other names are opened as files. Returns 7 when the image cannot be
	 * loaded or the file is missing, and 2 for other failures; the file stream is closed in every
	 * case.
	 */
	@Override
	public final int drawImageFileFull(final String fileName, final int x, final int y, final int width, final int height, final int threshold) {
		if (TextUtils.isEmpty(fileName)) {
			return 1;
		}
		if (fileName.indexOf("://") > 0) {
			final Bitmap bitmap = this.loadBitmapFromUrl(fileName);
			if (bitmap != null) {
				try {
					return this.drawBitmapScaled(bitmap, x, y, width, height, threshold);
				} finally {
					bitmap.recycle();
				}
			}
			return 7;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(fileName);
			return this.drawImageStream(is, x, y, width, height, threshold);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return 7;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 2;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called at the start of most drawing methods. It opens a page through beginPage when there is
	 * none or the last one was closed, and returns beginPage's code, so drawing needs no explicit
	 * beginPage.
	 */
	public final int checkReady() {
		return (this.pages == null || this.pages.size() <= 0 || !this.pageStarted) ? this.beginPage() : 0;
	}

	/**
	 * Same as startPage, but it marks the job so each commitPage starts a new page instead of
	 * ending the job.
	 */
	@Override
	public final int startPageChecked(final int pageWidth, final int pageHeight, final int pageGap, final int pageRotation, final int unit, final String title) {
		final int ret = this.startPage(pageWidth, pageHeight, pageGap, pageRotation, unit, title);
		if (ret == 0) {
			this.printPending = true;
		}
		return ret;
	}

	/**
	 * Appends the page bitmaps themselves, not copies, to ret and marks them taken, so later
	 * releases do not recycle them. Returns 1 for a null list, 8 while endPage has not yet closed
	 * the job, and 5 when there are no pages.
	 */
	public final int collectPages(final List ret) {
		if (ret == null) {
			return 1;
		}
		if (this.pageOpen) {
			return 8;
		}
		if (this.pages == null || this.pages.size() <= 0) {
			return 5;
		}
		this.pagesTaken = true;
		final Iterator iterator = this.pages.iterator();
		while (iterator.hasNext()) {
			final Bitmap pageBitmap = (Bitmap) iterator.next();
			ret.add(pageBitmap);
		}
		return 0;
	}

	/**
	 * Encodes value as a QR code, taking QRCODE_VERSION and ERROR_CORRECTION from attributes when
	 * set, and draws it as a square inside the box. A zero width or height takes the other side's
	 * value, and both zero return 1. A box smaller than the encoded bitmap is enlarged to it, so
	 * the code is never drawn below its native size.
	 */
	@Override
	public final int drawQrCode(final String value, final int x, final int y, int width, int height) {
		final int ret = this.checkReady();
		if (ret != 0) {
			return ret;
		}
		if (TextUtils.isEmpty(value) || width < 0 || height < 0 || (width == 0 && height == 0)) {
			return 1;
		}
		if (width <= 0 || height <= 0) {
			width = (height = Math.max(width, height));
		}
		float drawXF = this.toDots(x);
		float drawYF = this.toDots(y);
		float drawWidthF = this.toDots(width);
		float drawHeightF = this.toDots(height);
		final Map attributes = this.attributes;
		final Map options = new HashMap();
		if (null != attributes && attributes.size() > 0) {
			if (attributes.containsKey("QRCODE_VERSION")) {
				options.put(EncodeHintType.QRCODE_VERSION, attributes.get("QRCODE_VERSION"));
			}
			if (attributes.containsKey("ERROR_CORRECTION")) {
				options.put(EncodeHintType.ERROR_CORRECTION, attributes.get("ERROR_CORRECTION"));
			}
		}
		final EncodeResult r = new QrCodeWriter(options).encode(value, 0, 0);
		if (r == null || r.matrix == null) {
			return 2;
		}
		final Bitmap drawBitmap = BarcodeWriter.toBitmap(r.matrix);
		if (drawBitmap == null) {
			return 2;
		}
		final float bitmapWidth = drawBitmap.getWidth();
		if (drawWidthF < bitmapWidth) {
			drawWidthF = bitmapWidth;
		}
		if (drawHeightF < bitmapWidth) {
			drawHeightF = bitmapWidth;
		}
		// scale only by whole steps (1x or 2x) unless the area is much larger
		final float sizeX = ((drawWidthF < bitmapWidth * 2.0f) ? bitmapWidth : ((drawWidthF < bitmapWidth * 2.5) ? (bitmapWidth * 2.0f) : drawWidthF));
		final float sizeY = ((drawHeightF < bitmapWidth * 2.0f) ? bitmapWidth : ((drawHeightF < bitmapWidth * 2.5) ? (bitmapWidth * 2.0f) : drawHeightF));
		// A 25 pixel code draws at 50 in a 60 wide box, at the full 100 in a 100 box and at 25 in
		// a 40 box; the smaller of the two sides sets the square.
		final float drawSize = ((sizeX < sizeY) ? sizeX : sizeY);
		// Placement within the box: 0 keeps the near edge, 2 the far edge, and any other value
		// centres; unlike text, textRotation does not change this mapping.
		switch (this.verticalAlign) {
			case 0: {
				break;
			}
			case 2: {
				drawYF += drawHeightF - drawSize;
				break;
			}
			default: {
				drawYF += (drawHeightF - drawSize) / 2.0f;
				break;
			}
		}
		switch (this.horizontalAlign) {
			case 0: {
				break;
			}
			case 2: {
				drawXF += drawWidthF - drawSize;
				break;
			}
			default: {
				drawXF += (drawWidthF - drawSize) / 2.0f;
				break;
			}
		}
		final Bitmap bitmap = rotateBitmap(drawBitmap, this.textRotation);
		this.canvas.drawBitmap(bitmap, null, new RectF(drawXF, drawYF, drawXF + drawSize, drawSize + drawYF), this.paint);
		return 0;
	}
}
