package com.renreria.mate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.renreria.mate.R;
import com.renreria.mate.util.Utils;

/**
 * Draws count filled circles in a row. The first progress circles use the selected color.
 */
public class CustomPageIndicator extends View {

	private static final float DEFAULT_CIRCLE_DIM = 6;

	private static final int DEFAULT_PAINT_SELECTED = Color.BLACK;
	private static final int DEFAULT_PAINT_NOT_SELECTED = Color.GRAY;

	// number of items
	private int count;
	// current progress
	private int progress;
	// dimensions with default values
	private float radius;
	private float spacing;

	//colors
	private int selectedColor;
	private int notSelectedColor;
	// paints
	private Paint paintSelected;
	private Paint paintNotSelected;

	/**
	 * Constructor used when creating the view from code.
	 *
	 * @param context The View's context.
	 */
	public CustomPageIndicator(Context context) {
		super(context);
		init(context, null, 0);
	}

	/**
	 * Constructor that is called when inflating a view from XML.
	 *
	 * @param context The View's context.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public CustomPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	/**
	 * Constructor that is called when inflating a view from XML with a
	 * default style attribute.
	 *
	 * @param context The View's context.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle An attribute in the current Theme that contains a
	 *            reference to a style resource that supplies default values for
	 *            the view.
	 */
	public CustomPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 *
	 * @param context The View's context.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyleAttr An attribute in the current Theme that contains a
	 *            reference to a style resource that supplies default values for
	 *            the view. Can be 0 to not look for defaults.
	 * @param defStyleRes A resource identifier of a style resource that
	 *            supplies default values for the view, used only if defStyleAttr is
	 *            0 or can not be found in the theme. Can be 0 to not look for
	 *            defaults.
	 */
	public CustomPageIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr);
	}

	/**
	 * Initialize the view: reads the attributes and sets up the paints.
	 *
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle The default style to apply to this view. If 0, no style
	 *            will be applied (beyond what is included in the theme). This
	 *            may either be an attribute resource, whose value will be
	 *            retrieved from the current theme, or an explicit style
	 *            resource.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// progress starts at 1, so the first mark is selected.
		this.progress = 1;

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomPageIndicator, defStyle, 0);

		initAttributes(context, a);

		a.recycle();

		initPaint();
	}

	/**
	 *  Initializes attributes
	 * @param context
	 * @param a
	 */
	private void initAttributes(Context context, TypedArray a) {
		// The radius is whole pixels. An explicit attribute replaces the 6dp default.
		radius = a.getDimensionPixelSize(R.styleable.CustomPageIndicator_radius, (int) Utils.convertDpToPixel(DEFAULT_CIRCLE_DIM, context));
		selectedColor = a.getColor(R.styleable.CustomPageIndicator_selected_color, DEFAULT_PAINT_SELECTED);
		notSelectedColor = a.getColor(R.styleable.CustomPageIndicator_not_selected_color, DEFAULT_PAINT_NOT_SELECTED);
		count = a.getInteger(R.styleable.CustomPageIndicator_count, 0);
		spacing = a.getDimension(R.styleable.CustomPageIndicator_spacing, 0);
	}

	/**
	 * Helper method to init paints
	 */
	private void initPaint() {
		paintSelected = new Paint();
		paintSelected.setAntiAlias(true);
		paintSelected.setStyle(Style.FILL);
		paintSelected.setColor(this.selectedColor);

		paintNotSelected = new Paint();
		paintNotSelected.setAntiAlias(true);
		paintNotSelected.setStyle(Style.FILL);
		paintNotSelected.setColor(this.notSelectedColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so the size is always the content size plus padding.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		//calculate the desired width for the view.
		int width = (int) (2 * radius * this.count + spacing * (this.count - 1) + 0.5f);
		int height = (int) (radius * 2 + 0.5f);

		//final dimensions are set
		this.setMeasuredDimension(width + this.getPaddingLeft() + this.getPaddingRight(),
				height + this.getPaddingTop() + this.getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// we draw the first mark and then add length of one and spacing.
		float cx = this.radius + getPaddingLeft();
		float cy = this.radius + getPaddingTop();

		// we draw the first one in selected color....
		canvas.drawCircle(cx, cy, this.radius, paintSelected);

		// and other in accordance with the progress.
		final int markCount = this.count;
		for (int i = 1; i < markCount; i++) {
			// Centers step by 2*radius + spacing. With radius 6 and spacing 4, they sit at 6, 22
			// and 38 plus the left padding.
			cx += this.radius + this.spacing + this.radius;
			// Index i is selected when i < progress. With progress 2, marks 0 and 1 are selected.
			canvas.drawCircle(cx, cy, this.radius, (i < this.progress) ? paintSelected : paintNotSelected);
		}
	}

	/**
	 * Number of marks to present.
	 * @param number
	 */
	public void setCount(int number){
		this.count = number;
		// Changing the count resets progress to the first mark.
		this.progress = 1;
		// The width follows the count, so the view is measured again before it redraws.
		this.requestLayout();
		this.invalidate();
	}

	/**
	 * Sets progress.
	 * @param progress
	 */
	public void setProgress(int progress){
		// progress is clamped to 1..count. With count 3, 5 becomes 3 and 0 becomes 1. With count
		// 0, it is always 1.
		this.progress = Math.max(Math.min(progress, this.count), 1);
		this.invalidate();
	}
}
