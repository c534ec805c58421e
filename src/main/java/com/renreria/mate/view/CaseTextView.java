/*
 * Applies a fixed case rule, read once from the textCase XML attribute, to every string that
 * reaches setText, including text set later from code.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.renreria.mate.R;

import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class CaseTextView extends AppCompatTextView {

	public static final int TEXT_CASE_NONE = 0;
	public static final int TEXT_CASE_LOWER = 1;
	public static final int TEXT_CASE_UPPER = 2;
	public static final int TEXT_CASE_TITLE = 3;
	private int textCase;

	public CaseTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle, 0);
	}

	public CaseTextView(Context context) {
		super(context);
	}

	public CaseTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0, 0);
	}

	private void init(AttributeSet attrs, int defStyle, int defStyleRes) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.CaseTextView, defStyle, defStyleRes);

		// Absent or unrecognised values match no branch in setText, so text passes through
		// unchanged.
		this.textCase = a.getInt(R.styleable.CaseTextView_textCase, TEXT_CASE_NONE);

		a.recycle();

		// The superclass constructor set the XML text while textCase was still 0, so the text is
		// pushed through setText again to apply the case.
		this.setText(this.getText());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (text != null) {
			switch (this.textCase) {
				case TEXT_CASE_LOWER:
					// Locale.ROOT keeps the result independent of the device language.
					text = text.toString().toLowerCase(Locale.ROOT);
					break;
				case TEXT_CASE_UPPER:
					text = text.toString().toUpperCase(Locale.ROOT);
					break;
				case TEXT_CASE_TITLE:
					// Lowercasing first means only each word's first letter ends up raised, e.g.
					// "hELLO wORLD" becomes "Hello World".
					text = WordUtils.capitalize(text.toString().toLowerCase(Locale.ROOT));
					break;
			}
		}

		super.setText(text, type);
	}
}
