/*
 * Lays out multi-line text once, then draws it onto a Canvas. It supports letter spacing,
 * horizontal alignment or justification, vertical placement, and shrinking to fit a box. The
 * constructor splits the text into Line objects and measures them with the given paint. It then
 * computes the overall size, the scale factors, and each line's x offset and downward advance.
 * draw replays those results and reapplies only the stored text size, so every other paint
 * property comes from the paint passed to draw. Letter spacing is built from no-break spaces
 * widened by ScaleXSpan, which makes such lines spanned text drawn through StaticLayout, while
 * unspaced lines are drawn as plain strings.
 */
package app.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;

import com.syrovia.common.StringUtils;

import java.util.ArrayList;

/**
 * All state is public and mutable; the constructor fills every field and draw only reads them.
 */
public final class WrappedText {

    /**
     * One entry per source line, in order, including empty lines whose text is null or empty.
     */
    public ArrayList<Line> lines = new ArrayList<>();

    /**
     * Paint text size captured at construction; draw sets it on its paint so drawing uses the size
     * that was measured.
     */
    public float textSize;

    // 最宽行和总高度
    public float maxWidth;
    public float totalHeight;

    // 超出宽度或高度时整体的缩放比例
    public float scaleX;
    public float scaleY;
    // 纵向对齐产生的Y偏移
    public float yOffset;
    public float baseline;

    // gravity：0 左对齐，1 居中，2 右对齐，3 两端分散；style：1 纵向居中，2 底部对齐，3 纵向分散，其他为顶部对齐
    public WrappedText(Paint paint, String text, float lineSpacingMulti, float letterSpacing, float addedLineSpacing,
                       boolean alignByLine, int gravity, int style, float width, float height) {
        // A TextPaint argument is used as is; any other Paint is copied into a new TextPaint for
        // measuring.
        TextPaint textPaint = paint instanceof TextPaint ? (TextPaint) paint : new TextPaint(paint);
        // A dimension counts as given only if it is at least 0.001 and finite; zero, negative, NaN
        // and infinite values fail the test and become Float.MAX_VALUE, meaning unbounded.
        boolean hasWidth = width >= 0.001f && width <= Float.MAX_VALUE;
        width = hasWidth ? width : Float.MAX_VALUE;
        boolean hasHeight = height >= 0.001f && height <= Float.MAX_VALUE;
        height = hasHeight ? height : Float.MAX_VALUE;
        // Letter spacing and added line spacing use the same range test but fall back to 0.
        boolean hasLetterSpacing = letterSpacing >= 0.001f && letterSpacing <= Float.MAX_VALUE;
        letterSpacing = hasLetterSpacing ? letterSpacing : 0.0f;
        boolean hasLineSpacing = addedLineSpacing >= 0.001f && addedLineSpacing <= Float.MAX_VALUE;
        addedLineSpacing = hasLineSpacing ? addedLineSpacing : 0.0f;

        CharSequence[] content = splitLines(text);
        TextDirectionHeuristic[] dirs = new TextDirectionHeuristic[content.length];
        // Each line's direction comes from its first strong character, defaulting to LTR; null or
        // empty lines keep a null direction.
        for (int i = dirs.length - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(content[i])) {
                dirs[i] = TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl(content[i], 0, content[i].length()) ?
                        TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
            }
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = measureLineHeight(textPaint);
        // Width of one fixed reference glyph, used as the unit for the ScaleXSpan factor.
        float oneCharPxLen = textPaint.measureText(new char[] { '\u4E2D' }, 0, 1);
        // The factor is spacing divided by that width, e.g. 8px of spacing with a 16px reference
        // glyph gives 0.5.
        if (letterSpacing >= 0.001f) {
            // android 版本的字间距用空格
            content = applyLetterSpacingToAll(content, letterSpacing / oneCharPxLen);
        }
        for (int i = 0; i < content.length; i++) {
            lines.add(new Line(dirs[i], content[i]));
        }
        for (Line line : lines) {
            line.advance = lineHeight;
            if (TextUtils.isEmpty(line.text)) continue;
            // Only spaced lines are non-String here. A result of one character or less is turned
            // back into a String so it takes the drawText path, e.g. 'a' followed by an existing
            // no-break space is spaced to a one-character span and then becomes a String.
            if (!(line.text instanceof String)) {
                int len = line.text.length();
                // 确保首尾字符不是字间空格
                if (line.text.charAt(0) == '\u00A0') {
                    if (len >= 2 && line.text.charAt(len - 1) == '\u00A0') {
                        line.text = line.text.subSequence(1, len - 1);
                    } else {
                        line.text = line.text.subSequence(1, len);
                    }
                } else if (line.text.charAt(len - 1) == '\u00A0') {
                    line.text = line.text.subSequence(0, len - 1);
                }
                if (line.text.length() <= 1) line.text = line.text.toString();
            }
            line.width = Layout.getDesiredWidth(line.text, textPaint);
        }

        float dw = 0;
        for (Line line : lines) {
            if (dw < line.width) {
                dw = line.width;
            }
        }
        // Example: 3 lines of 20px with 4px of added spacing give 68px, and the first two lines
        // get that 4px in their advance.
        float dh = lines.size() * lineHeight;
        if (addedLineSpacing >= 0.001f && lines.size() > 1) {
            dh += addedLineSpacing * (lines.size() - 1);
            for (int i = lines.size() - 2; i >= 0; i--) {
                lines.get(i).advance += addedLineSpacing;
            }
        }
        this.textSize = textPaint.getTextSize();
        this.maxWidth = dw;
        this.totalHeight = dh;

        // 超出时按比例缩放画布，之后的对齐按未缩放的尺寸计算
        if (!hasWidth) {
            this.scaleX = 1;
            width = dw;
        } else if (dw > width) {
            scaleX = width / dw;
            width = dw;
        } else {
            this.scaleX = 1;
        }
        // Same rule vertically; an unbounded height is replaced by the content height, which
        // leaves yOffset at 0 below.
        if (!hasHeight) {
            this.scaleY = 1;
            height = dh;
        } else if (dh > height) {
            scaleY = height / dh;
            height = dh;
        } else {
            this.scaleY = 1;
        }

        // Without a given width no x offsets are computed, so every line starts at x.
        if (hasWidth) {
            if (gravity == 0 || gravity == 1 || gravity == 2) {
                for (Line line : lines) {
                    line.align(width, gravity);
                }
            } else if (gravity == 3) {
                for (Line line : lines) {
                    // 单字符的情况比较特殊，此处仅对多字符拉伸
                    int count = StringUtils.codePointCount(line.text);
                    if (count > 1) {
                        // The divisor is the number of gaps. Plain text of n code points has n-1
                        // gaps. A spaced line of n characters and n-1 spacers counts 2n-1, and
                        // integer division by 2 also gives n-1; e.g. spaced 'abc' counts 5, so the
                        // free width is split over 2 gaps.
                        float pad = (width - line.width) / (line.text instanceof SpannableString ? count / 2 : count - 1);
                        // Respacing replaces the old spacers because applyLetterSpacing drops
                        // existing no-break spaces. pad falls by 0.5 per try until the line fits,
                        // and a pad at or below 0 leaves the text unchanged. Any remaining
                        // difference is absorbed by the exact scaling of align with gravity 3.
                        for (; pad > 0; pad -= 0.5f) {
                            line.text = applyLetterSpacing(line.text, (letterSpacing + pad) / oneCharPxLen);
                            line.width = Layout.getDesiredWidth(line.text, textPaint);
                            if (line.width <= width) break;
                        }
                        line.align(width, 3);
                    } else {
                        // A single code point cannot be spread, so it is centred instead.
                        line.align(width, 1);
                    }
                }
            }
        }

        if (!hasHeight) {
            this.yOffset = 0;
        } else {
            if (height <= this.totalHeight) {
                this.yOffset = 0;
            } else if (style == 1) {
                this.yOffset = (height - this.totalHeight) / 2;
            } else if (style == 2) {
                this.yOffset = height - this.totalHeight;
            } else if (style == 3) {
                // Style 3 shares the spare height among the gaps, e.g. 30px spare over 4 lines
                // adds 10px to the first three advances; a single line is centred.
                if (lines.size() > 1) {
                    float extra = (height - this.totalHeight) / (lines.size() - 1);
                    for (int i = lines.size() - 2; i >= 0; i--) {
                        lines.get(i).advance += extra;
                    }
                    this.yOffset = 0;
                } else {
                    this.yOffset = (height - this.totalHeight) / 2;
                }
            } else {
                this.yOffset = 0;
            }
        }
        // ascent is negative, so baseline is the distance from a line's top to its baseline.
        this.baseline = -fm.ascent;
    }

    /**
     * Line height is descent minus ascent, without the font's leading.
     */
    public static float measureLineHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Builds a layout over text[start, end) without top and bottom padding, so its first baseline
     * sits at -ascent, matching the baseline used for plain strings.
     */
    public static StaticLayout buildLayout(CharSequence text, int start, int end, TextPaint paint,
                                           int width, TextDirectionHeuristic dir) {
        return StaticLayout.Builder.obtain(text, start, end, paint, width)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setIncludePad(false)
                .setTextDirection(dir)
                .build();
    }

    public static StaticLayout buildFullLayout(CharSequence text, TextPaint paint,
                                               int width, TextDirectionHeuristic dir) {
        return buildLayout(text, 0, text.length(), paint, width, dir);
    }

    // 在字符之间插入 U+00A0 空格，并用 ScaleXSpan 缩放空格宽度以实现字间距；原有的 U+00A0 会被跳过
    public static CharSequence applyLetterSpacing(CharSequence text, float space) {
        if (text != null && text.length() > 1) {
            StringBuffer buffer = new StringBuffer(text.length() << 1);
            int len = text.length();
            for (int i = 0; i < len; i++) {
                if (text.charAt(i) == '\u00A0') continue;
                if (buffer.length() > 0) buffer.append('\u00A0');
                buffer.append(text.charAt(i));
                if (Character.charCount(StringUtils.codePointAt(text, i)) > 1) {
                    buffer.append(text.charAt(++i));
                }
            }
            SpannableString spanStr = new SpannableString(buffer);
            for (int i = 0, x = buffer.length(); i < x; i++) {
                if (buffer.charAt(i) == '\u00A0') {
                    spanStr.setSpan(new ScaleXSpan(space), i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            text = spanStr;
        }
        return text;
    }

    // 将 \r\n、\r 统一为 \n 后按行切分；空字符串返回仅含一个 null 元素的数组
    public static String[] splitLines(String str) {
        if (TextUtils.isEmpty(str)) {
            return new String[] { null };
        }
        // \r\r\n is replaced first so that it counts as one line break rather than two.
        str = str.replace("\r\r\n", "\n").replace("\r\n", "\n").replace("\r", "\n");
        boolean unterminated = !str.endsWith("\n");
        // 当字符串以末尾为行尾时，可以切分的最后一单位返回值为空，补上一个空格字符以明确切割。
        str = unterminated ? str : str + " ";
        String[] parts = StringUtils.split(str, "\n");
        if (parts == null) {
            return new String[] { null };
        }
        // The placeholder space appended above is turned back into an empty final line, e.g. 'a\n'
        // yields the lines 'a' and ''.
        if (!unterminated && parts.length > 0 && parts[parts.length - 1].equals(" ")) {
            parts[parts.length - 1] = "";
        }
        return parts;
    }

    /**
     * Returns a new array with each line spaced; the input array itself is not modified.
     */
    public final CharSequence[] applyLetterSpacingToAll(CharSequence[] lines, float letterSpacing) {
        CharSequence[] spaced = new CharSequence[lines.length];
        for (int i = 0; i < spaced.length; i++) {
            spaced[i] = applyLetterSpacing(lines[i], letterSpacing);
        }
        return spaced;
    }

    public final void draw(Canvas canvas, Paint paint, float x, float y) {
        // 只要有一行非空就绘制全部行
        boolean hasText = false;
        for (Line line : lines) {
            if (!TextUtils.isEmpty(line.text)) {
                hasText = true;
                break;
            }
        }
        if (!hasText) return;
        // Restoring in finally undoes every scale and translate even if drawing throws; exceptions
        // are printed and swallowed.
        int store = canvas.save();
        try {
            // A TextPaint argument is changed in place; any other Paint is copied.
            TextPaint textPaint = paint instanceof TextPaint ? (TextPaint) paint : new TextPaint(paint);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textSize);
            textPaint.setStyle(Paint.Style.FILL);

            canvas.scale(scaleX, scaleY, 0, 0);
            // y is divided by scaleY so the first line starts at screen y, while yOffset and the
            // advances stay in layout units and shrink with the scale.
            float ly = y / scaleY + yOffset;
            for (Line line : lines) {
                if (TextUtils.isEmpty(line.text)) {
                    ly += line.advance;
                    continue;
                }
                if (line.text instanceof String) {
                    float lx = line.xOffset + x;
                    // A compressed line is drawn under an extra horizontal scale. Dividing x by
                    // both factors keeps its start point, and the inverse scale afterwards
                    // restores the matrix for the next line.
                    if (line.scaled) {
                        canvas.scale(line.scaleX, 1, 0, 0);
                        canvas.drawText(line.text.toString(), lx / (scaleX * line.scaleX),
                                baseline + ly, textPaint);
                        canvas.scale(1 / line.scaleX, 1, 0, 0);
                    } else {
                        canvas.drawText(line.text.toString(), lx / scaleX, baseline + ly, textPaint);
                    }
                } else {
                    float lx = line.xOffset + x;
                    // StaticLayout draws from its own origin, so the canvas is moved to the line's
                    // position and moved back after drawing.
                    canvas.translate(lx / scaleX, ly);
                    // Since scaleX is at most 1, this width is never less than the measured line
                    // width, leaving the layout room for the whole line.
                    int w = (int) Math.ceil(line.width / scaleX);

                    if (line.scaled) {
                        canvas.scale(line.scaleX, 1, 0, 0);
                        StaticLayout layout = buildFullLayout(line.text, textPaint, w, line.direction);
                        layout.draw(canvas);
                        canvas.scale(1 / line.scaleX, 1, 0, 0);
                    } else {
                        StaticLayout layout = buildFullLayout(line.text, textPaint, w, line.direction);
                        layout.draw(canvas);
                    }
                    canvas.translate(-lx / scaleX, -ly);
                }
                ly += line.advance;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            canvas.restoreToCount(store);
        }
    }

    /**
     * Holds one line's text with the offset, compression and advance the constructor computes for
     * it.
     */
    public final class Line {

        /**
         * Null for empty lines; passed to StaticLayout when the line is spanned.
         */
        public TextDirectionHeuristic direction;

        // 由于 ScaleXSpan 的存在，此处 line text 可能是 SpannableString
        // 从原始文本和字体得到的 line text 和简单的 String 类型一致
        public CharSequence text;

        /**
         * draw applies scaleX only when scaled is true; align resets scaled but not scaleX.
         */
        public boolean scaled;
        public float scaleX = 1;
        /**
         * Measured width from Layout.getDesiredWidth; 0 for empty lines.
         */
        public float width;

        // 辅助字段
        // 绘制时的X偏移
        public float xOffset;
        // 向下的步进高度
        public float advance;

        public Line(TextDirectionHeuristic dir, CharSequence text) {
            this.direction = dir;
            this.text = text;
        }

        // into 为目标宽度；超出时横向压缩，否则按 gravity 计算X偏移；gravity 为 3 时按比例拉伸或压缩到目标宽度
        public final void align(float into, int gravity) {
            // Resetting first means a repeated call does not keep an earlier offset or
            // compression.
            this.xOffset = 0;
            this.scaled = false;

            // Lines with zero width keep offset 0 and stay unscaled.
            if (width < 0.001f) return;
            if (gravity == 0) {
                if (width >= into + 0.001f) {
                    scaleX = into / width;
                    scaled = true;
                }
            } else if (gravity == 1) {
                // Example: into 200 and width 180 give xOffset 10; a width of 220 gives scaleX of
                // about 0.91 instead.
                if (width >= into + 0.001f) {
                    scaleX = into / width;
                    scaled = true;
                } else {
                    xOffset = (into - width) / 2f;
                }
            } else if (gravity == 2) {
                if (width >= into + 0.001f) {
                    scaleX = into / width;
                    scaled = true;
                } else {
                    xOffset = into - width;
                }
            } else if (gravity == 3) {
                // Gravity 3 always scales the line to fill into exactly, stretching or shrinking
                // it; e.g. width 190 into 200 gives scaleX of about 1.053.
                if (Math.abs(width - into) >= 0.001f) {
                    scaleX = into / this.width;
                    scaled = true;
                }
            }
        }
    }
}
