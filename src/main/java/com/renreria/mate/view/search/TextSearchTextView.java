/*
 * Draws a short excerpt of a text, with search keywords shown in a highlight color. Styling
 * attributes are read once at construction into a TextPaint and spacing fields. On measure, a
 * StaticLayout is built at the available width, and cropText uses its line offsets to cut the text
 * to about three lines around the first keyword match, adding ellipses and coloring every match,
 * then replaces both text and layout. onDraw only paints that layout inside the padding. Keyword
 * matching runs on accent-stripped copies of equal length, so match offsets carry over to the
 * displayed text.
 */
package com.renreria.mate.view.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.mate.R;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view that supports keyword highlighting in text fragments extracted from Notes.
 **/
public class TextSearchTextView extends View {

    /**
     * One character, so swapping three characters for it makes an excerpt two characters shorter
     * at that end.
     */
    private static final String ELLIPSIS = "\u2026";

    /**
     * Values matched against android:typeface in setTypefaceFromAttrs; any other value leaves the
     * typeface null, which falls back to the default.
     */
    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;

    private TextPaint textPaint;
    /**
     * Null means the layout must be rebuilt on the next onMeasure; invalidateLayout sets it to
     * null.
     */
    private Layout textLayout;

    /**
     * Holds the full text until the first measure; cropText then overwrites it with the cropped,
     * highlighted excerpt, so later rebuilds start from that excerpt.
     */
    private CharSequence text = "";
    /**
     * Null disables highlighting, and cropping then keeps the start of the text.
     */
    private String[] keywords;
    private float spacingMult = 1.0F;
    private int spacingAdd;
    private int highlightColor;
    private int textColor;

    public TextSearchTextView(Context context) {
        super(context);
        this.init(context, null, 0, 0);
    }

    public TextSearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0, 0);
    }

    public TextSearchTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, 0);
    }

    public TextSearchTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.density = this.getResources().getDisplayMetrics().density;

        this.textColor = Color.BLACK;
        this.highlightColor = Color.RED;

        // Raw pixels, used unchanged when android:textSize is absent; a given size is read as a
        // pixel dimension.
        int textSize = 15;
        String familyName = null;
        int typefaceIndex = -1;
        int styleIndex = -1;

        TypedArray appearance = null;
        boolean inputMethodMode = false;

        appearance = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextSearchTextView,
                defStyleAttr, defStyleRes);

        // getIndex returns only attributes that are actually set, so the defaults above remain for
        // every absent one.
        final int N = appearance.getIndexCount();
        for (int i = 0; i < N; i++) {

            int attr = appearance.getIndex(i);
            if (attr == R.styleable.TextSearchTextView_android_text) {
                this.text = appearance.getText(attr);
            } else if (attr == R.styleable.TextSearchTextView_android_textColorHighlight) {
                this.highlightColor = appearance.getColor(attr, this.highlightColor);
            } else if (attr == R.styleable.TextSearchTextView_android_textColor) {
                this.textColor = appearance.getColor(attr, this.textColor);
            } else if (attr == R.styleable.TextSearchTextView_android_textSize) {
                textSize = appearance.getDimensionPixelSize(attr, textSize);
            } else if (attr == R.styleable.TextSearchTextView_android_typeface) {
                typefaceIndex = appearance.getInt(attr, typefaceIndex);
            } else if (attr == R.styleable.TextSearchTextView_android_textStyle) {
                styleIndex = appearance.getInt(attr, styleIndex);
            } else if (attr == R.styleable.TextSearchTextView_android_fontFamily) {
                familyName = appearance.getString(attr);
                inputMethodMode = true;
            } else if (attr == R.styleable.TextSearchTextView_android_lineSpacingExtra) {
                this.spacingAdd = appearance.getDimensionPixelSize(attr, this.spacingAdd);
            } else if (attr == R.styleable.TextSearchTextView_android_lineSpacingMultiplier) {
                this.spacingMult = appearance.getFloat(attr, this.spacingMult);
            }
        }
        appearance.recycle();

        // textLayout is still null here, so these setters only update the paint and request no
        // layout pass.
        this.setRawTextSize(textSize);
        this.setTextColor(textColor);

        if (!(typefaceIndex == -1 || inputMethodMode)) {
            familyName = null;
        }
        this.setTypefaceFromAttrs(familyName, typefaceIndex, styleIndex);

        // setText also clears keywords, so the view starts without highlighting.
        this.setText(this.text);

        if (this.getImportantForAccessibility() ==
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        this.setWillNotDraw(false);
    }

    /**
     * The size is compared first so that setting an equal size keeps the current layout.
     */
    private void setRawTextSize(float size) {
        if (size != this.textPaint.getTextSize()) {
            this.textPaint.setTextSize(size);
            this.invalidateLayout();
        }
    }

    /**
     * Causes the text layout to be recomputed and its container resized to match.
     */
    private void invalidateLayout() {
        // Acts only when a layout exists; if none has been built yet, nothing is requested.
        if (this.textLayout != null) {
            this.textLayout = null;
            requestLayout();
            invalidate();
        }
    }

    /**
     * A named family wins when Typeface.create returns one; style then applies only through that
     * lookup, with no fake bold or skew. Otherwise the index picks a generic family, and style
     * goes through setTypeface(tf, style).
     */
    private void setTypefaceFromAttrs(String familyName, int typefaceIndex, int styleIndex) {
        Typeface tf = null;
        if (familyName != null) {
            tf = Typeface.create(familyName, styleIndex);
            if (tf != null) {
                setTypeface(tf);
                return;
            }
        }
        switch (typefaceIndex) {
            case SANS:
                tf = Typeface.SANS_SERIF;
                break;

            case SERIF:
                tf = Typeface.SERIF;
                break;

            case MONOSPACE:
                tf = Typeface.MONOSPACE;
                break;
        }

        this.setTypeface(tf, styleIndex);
    }

    /**
     * <p>Sets the given {@link Typeface} object as the typeface of the
     * paint.</p>
     *
     * @param tf       The {@link Typeface} object to be used to render the text.
     */
    public void setTypeface(Typeface tf) {
        if (this.textPaint.getTypeface() != tf) {
            this.textPaint.setTypeface(tf);
            this.invalidateLayout();
        }
    }

    /**
     * <p>Sets the typeface and style in which the text should be displayed,
     * and turns on the fake bold and italic bits in the Paint if the
     * Typeface that you provided does not have all the bits in the
     * style that you specified.
     *
     * @param tf
     * @param style
     */
    public void setTypeface(
            Typeface tf, int style) {
        if (style > 0) {
            Typeface typeface;
            if (tf == null) {
                typeface = Typeface.defaultFromStyle(style);
            } else {
                typeface = Typeface.create(tf, style);
            }

            setTypeface(typeface);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = typeface != null ? typeface.getStyle() : 0;
            // Bits the requested style asks for but the typeface lacks, e.g. style BOLD_ITALIC (3)
            // on a face whose style is BOLD (1) gives 3 & ~1 = 2, so only italic is faked with a
            // -0.25 skew.
            int need = style & ~typefaceStyle;
            this.textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
            this.textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            this.textPaint.setFakeBoldText(false);
            this.textPaint.setTextSkewX(0);
            setTypeface(tf);
        }
    }

    public Typeface getTypeface() {
        return this.textPaint.getTypeface();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Applied on every draw so the color stored by setTextColor is used.
        this.textPaint.setColor(this.textColor);

        if (this.textLayout != null) {

            // Shifting by the padding matches the padding added to the measured size in onMeasure.
            canvas.translate(this.getPaddingLeft(), this.getPaddingTop());
            this.textLayout.draw(canvas);
        }

        canvas.restore();
    }

    public void setText(CharSequence text) {
        this.text = text != null ? text : "";
        this.keywords = null;
        this.invalidateLayout();
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure fixes the measured width whose inner part, without padding, the
		// StaticLayout wraps to; the reported height then comes from the cropped layout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a measured width of 300 with 16 pixels of padding on each side wraps the text
        // at 268; the width is never negative.
        int layoutWidth = Math.max(0, this.getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight());
        // Make sure that the layout is only recreated when it is missing or the width changed
        if (this.textLayout == null || this.textLayout.getWidth() != layoutWidth) {
            this.textLayout = new StaticLayout(this.text,
                    this.textPaint,
                    layoutWidth,
                    Layout.Alignment.ALIGN_NORMAL,
                    this.spacingMult,
                    this.spacingAdd,
                    true);

            // Must run right after the layout is built, since it reads line offsets from it and
            // then swaps in a layout of the excerpt at the same width, whose height is reported
            // below.
            this.cropText();
        }
        this.setMeasuredDimension(this.textLayout.getWidth() + this.getPaddingLeft() + this.getPaddingRight(),
                this.textLayout.getHeight() + this.getPaddingTop() + this.getPaddingBottom());
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * The order matters: setText clears keywords, so they are assigned after it.
     */
    public void setText(CharSequence text, String[] keywords) {
        this.setText(text);
        this.keywords = keywords;

    }

    private void cropText() {

        CharSequence txt;

        // Highlight the keywords present in the text
        Pattern patternForHighlighting = null;
        int firstKeywordPosition = 0;

        if (this.keywords != null) {

            patternForHighlighting = this.getPattern();
            // Starts from Integer.MAX_VALUE, which is returned unchanged when no keyword matches;
            // without keywords, the offset stays 0, selecting the first line.
            firstKeywordPosition = this.getFirstKeywordStartIndex(Integer.MAX_VALUE, patternForHighlighting);
        }

        int initialLine = this.textLayout.getLineForOffset(firstKeywordPosition);
        int lines = this.textLayout.getLineCount();

        if (initialLine == 0) {

            int line = Math.min(lines - 1, initialLine + 2);
            int end = this.textLayout.getLineEnd(line);

            boolean hasEllipsis = end < this.text.length() - 4;

            if (hasEllipsis) {
                txt = this.text.subSequence(0, end - 3) + ELLIPSIS;
            } else {
                txt = this.text.subSequence(0, end);
            }

        } else if (initialLine == lines - 1) {

            // A keyword on the last line keeps the last three lines; with that span starting at
            // 40, the excerpt is an ellipsis followed by the text from 43 to the end.
            int line = Math.max(0, initialLine - 2);
            int start = this.textLayout.getLineStart(line);

            boolean hasEllipsis = start > 3;

            if (hasEllipsis) {
                txt = ELLIPSIS + this.text.subSequence(start + 3, this.text.length());
            } else {
                txt = this.text.subSequence(start, this.text.length());
            }
        } else {

            // Otherwise one line on each side of the keyword's line is kept.
            int startLine = Math.max(initialLine - 1, 0);
            int endLine = Math.min(initialLine + 1, lines - 1);

            int start = this.textLayout.getLineStart(startLine);
            int end = this.textLayout.getLineEnd(endLine);

            // Each ellipsis also needs at least 6 characters in the span, so trimming 3 from both
            // ends still leaves text. Example: start 50 and end 120 in a 200-character text become
            // an ellipsis, 53 to 117, and an ellipsis.
            boolean ellipsisAtTheBeginning = start > 3 && end - start >= 6;
            boolean ellipsisAtTheEnd = end < this.text.length() - 4 && end - start >= 6;

            String initialEllipsis = "";
            String finalEllipsis = "";

            if (ellipsisAtTheBeginning) {
                start += 3;
                initialEllipsis = ELLIPSIS;
            }

            if (ellipsisAtTheEnd) {
                end -= 3;
                finalEllipsis = ELLIPSIS;
            }

            txt = initialEllipsis + this.text.subSequence(start, end) + finalEllipsis;
        }

        if (patternForHighlighting != null) {

             // Before highlighting remove the accents
            String txtWithoutAccents = this.removeAccents(txt.toString());
            this.text = this.highlightKeywords(patternForHighlighting.matcher(txtWithoutAccents), txt);
        } else {
            this.text = txt;
        }

        // The layout is rebuilt over the excerpt at the width of the one just measured.
        this.textLayout = new StaticLayout(this.text,
                this.textPaint,
                this.textLayout.getWidth(),
                Layout.Alignment.ALIGN_NORMAL,
                this.spacingMult,
                this.spacingAdd,
                true);
    }

    /**
     * Builds one case-insensitive alternation of quoted, accent-stripped keywords, e.g. ["Café",
     * "a+b"] becomes (\Qcafe\E|\Qa+b\E), so regex characters match literally; an empty array gives
     * "()", which matches the empty string at 0.
     */
    private Pattern getPattern() {

        StringBuilder keywordsPattern = new StringBuilder("(");

        int idx = 0;
        for (String k : this.keywords) {
            keywordsPattern.append(Pattern.quote(removeAccents(k)));

            if (idx < keywords.length - 1) {
                keywordsPattern.append("|");
            }
            idx++;
        }
        keywordsPattern.append(")");

        return Pattern.compile(keywordsPattern.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * Returns the smaller of currentFirst and the start of the first match in the accent-stripped
     * text.
     */
    private int getFirstKeywordStartIndex(int currentFirst, Pattern p) {

        // Remove the accents and find the first keyword
        String input = removeAccents(this.text.toString());
        Matcher m = p.matcher(input);

        int idx = currentFirst;
        if (m.find()) {

            int start = m.start();
            if (start >= 0) {
                if (start < idx) {
                    idx = start;
                }
            }

            m.region(0, input.length());
        }

        return idx;
    }

    /**
     * Each match found by m adds its own span, with offsets taken from the accent-stripped copy of
     * line.
     */
    private Spannable highlightKeywords(Matcher m, CharSequence line) {

        Spannable out = new SpannableString(line);

        while (m.find()) {
            out.setSpan(new ForegroundColorSpan(this.highlightColor), m.start(), m.end(0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return out;
    }

    public void setTextColor(int color) {
        // The color is applied to the paint in onDraw, so a redraw is enough and the layout is
        // kept.
        this.textColor = color;
        invalidate();
    }

    /**
     * Example: 'é' normalizes to 'e' plus a combining accent, which is removed, giving 'e'. A
     * character whose stripped form is not exactly one character is kept as it is, so the output
     * length always equals the input length.
     */
    private String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        // Strips accents one character at a time, keeping the length so offsets match the text.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            out.append(base.length() == 1 ? base.charAt(0) : c);
        }
        return out.toString();
    }
}
