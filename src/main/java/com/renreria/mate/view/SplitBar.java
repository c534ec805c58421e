/*
 * Draws a tick mark for each step from 0 to max behind a standard seek bar. Ticks below the
 * current progress use the primary colour and the rest use light gray.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.renreria.mate.R;

/**
 * Seek bar that draws a tick mark for each step.
 */
public class SplitBar extends AppCompatSeekBar {

	/**
	 * Tick width in pixels; tick height is ten times this.
	 */
	private int tickSize = 2;
	/**
	 * Distance in pixels between tick centres.
	 */
	private int margin = 22;

	private Paint selected;
	private Paint unselected;

	private RectF position;

	public SplitBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		selected = new Paint(Paint.ANTI_ALIAS_FLAG);
		selected.setColor(ContextCompat.getColor(getContext(), R.color.primary_color));
		selected.setStyle(Paint.Style.FILL);
		unselected = new Paint(Paint.ANTI_ALIAS_FLAG);
		unselected.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
		unselected.setStyle(Paint.Style.FILL);
		position = new RectF();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int padding = getPaddingLeft() + tickSize;
		float y = (canvas.getHeight() + getPaddingTop()) * 0.5f;
		// With max 4 the minimum width becomes 22 * 4 = 88 px plus both paddings.
		setMinimumWidth(margin * getMax() + getPaddingRight() + getPaddingLeft());
		for (int i = 0; i <= getMax(); i++) {
			position.set(i * margin + padding - tickSize / 2, y - tickSize * 5,
					i * margin + padding + tickSize / 2, y + tickSize * 5);
			// With max 4 and progress 2, five ticks are drawn centred at paddingLeft + 2 + 22i,
			// and the first two use the selected paint.
			canvas.drawRect(position, i < getProgress() ? selected : unselected);
		}
		// Called after the ticks so the track and thumb paint over them.
		super.onDraw(canvas);
	}

	public int getTickSize() {
		return tickSize;
	}

	public int getSpaceBetween() {
		return margin;
	}
}
