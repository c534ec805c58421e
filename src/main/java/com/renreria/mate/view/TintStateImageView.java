/*
 * Recolours the image by view state. On each drawable state change it picks the pressed, disabled
 * or normal tint read from XML attributes. When use_alpha is set, it instead fades the whole view
 * while pressed.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.renreria.mate.R;

/**
 * Changes the color of the ImageView depending on the view state.
 */
public class TintStateImageView extends AppCompatImageView {

	private int colorPressed;
	private int colorDisabled;
	private int colorTint;
	private float alphaPercent;
	private boolean useAlpha; // alpha will be used instead of setting  specific  state color tint

	/**
	 * This constructor uses the default attribute values.
	 */
	public TintStateImageView(Context context) {
		super(context);
		init(context, null);
	}

	public TintStateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TintStateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Missing attributes default to black tints, an alpha of 0 and tint mode. The TypedArray is
	 * recycled even if reading fails.
	 */
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.TintStateImageView, 0, 0);
		try {
			colorPressed = a.getColor(R.styleable.TintStateImageView_pressed_tint, Color.BLACK);
			colorDisabled = a.getColor(R.styleable.TintStateImageView_disable_tint, Color.BLACK);
			colorTint = a.getColor(R.styleable.TintStateImageView_primary_tint, Color.BLACK);
			alphaPercent = a.getFloat(R.styleable.TintStateImageView_alpha_percent, 0);
			useAlpha = a.getBoolean(R.styleable.TintStateImageView_use_alpha, false);

		} finally {
			a.recycle();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		boolean pressed = false;
		boolean enabled = false;
		for (int state : getDrawableState()) {
			if (state == android.R.attr.state_pressed) {
				pressed = true;
			}

			if (state == android.R.attr.state_enabled) {
				enabled = true;
			}
		}

		// Pressed wins over disabled: a pressed disabled view gets colorPressed, and an enabled
		// idle view gets colorTint.
		int color = colorTint;

		if (pressed) {
			color = colorPressed;
		}
		else if(!enabled) {
			color = colorDisabled;
		}

		// In alpha mode no colour filter is set. Pressed gives alphaPercent, which is 0 by default
		// and makes the view invisible while pressed. Every other state, disabled included, gives
		// full opacity.
		if (useAlpha) {
			setAlpha(pressed ? alphaPercent : 1f);
		}
		else if (getDrawable() != null) {
			// MULTIPLY scales each drawable pixel by the chosen colour, so a black tint gives
			// black and a white tint leaves the image unchanged.
			getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}

	}
}
