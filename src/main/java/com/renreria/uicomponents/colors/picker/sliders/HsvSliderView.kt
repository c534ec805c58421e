/*
 * Draws a horizontal slider for one HSV channel: a rounded gradient bar with a circular pointer on
 * top. Setting color turns the chosen channel into an integer sliderValue, and
 * updatePointerPosition maps that value to an x coordinate inside gradientRect, which onLayout
 * builds from padding and sliderHeight. Touches run the other way: the touch x is clamped to the
 * bar, converted to hue degrees or a 0..1 fraction, and passed to the listener, while the view's
 * own color stays unchanged. A color set before the first layout only moves the pointer once
 * onLayout calls updatePointerPosition.
 */
package com.renreria.uicomponents.colors.picker.sliders

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.model.HsvColor
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

class HsvSliderView : View {

    enum class SliderType {
        HUE, SATURATION, VALUE
    }

    /**
     * Only the callback that matches type is invoked; hue and saturation have empty defaults, but
     * valueUpdated must be implemented.
     */
    interface HsvChangeListener {
        fun hueUpdated(hue: Float) {}

        fun saturationUpdated(saturation: Float) {}

        fun valueUpdated(value: Float)
    }

    var hslChangeListener: HsvChangeListener? = null

    /**
     * Corner radius of the gradient bar in pixels; a redraw is requested only when the value
     * actually changes.
     */
    var radius by Delegates.observable(0f) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            invalidate()
        }
    }

    /**
     * Bar height in pixels; -1, or any value outside 1 until availableHeight - 1, makes the bar
     * fill the padded height.
     */
    var sliderHeight = -1

    /**
     * Swaps the gradient stops and rebuilds the shader, but leaves sliderValue and the pointer
     * alone until color is set again.
     */
    var type: SliderType by Delegates.observable(SliderType.HUE) { _, _, newValue ->
        initGradientColors(newValue)
        setupGradientShade()
    }

    /**
     * sliderValue holds truncated hue degrees for HUE, or a percent for the other types, e.g.
     * saturation 0.456 becomes 45.
     */
    var color: HsvColor by Delegates.observable(HsvColor()) { _, _, newValue ->
        when (type) {
            SliderType.HUE -> {
                sliderValue = newValue.hue.toInt()
            }
            SliderType.SATURATION -> {
                sliderValue = (newValue.saturation * 100).toInt()
                // The saturation bar runs from white to the fully saturated, full-brightness hue.
                // Writing index 1 is safe here because initGradientColors gives SATURATION and
                // VALUE a fresh array, and the shared HUE array is never written.
                gradientColors[1] = HsvColor(newValue.hue, 1f, 1f).toRgb()
                setupGradientShade()
            }
            SliderType.VALUE -> {
                sliderValue = (newValue.value * 100).toInt()
                gradientColors[1] = HsvColor(newValue.hue, newValue.saturation, 1f).toRgb()
                setupGradientShade()
            }
        }

        updatePointerPosition()
        invalidate()
    }

    private var gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private lateinit var gradientColors: IntArray
    private var pointerStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pointerFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pointerWidth: Int = 0
    private var pointerHeight: Int = 0
    private val gradientRect = RectF()
    private val viewRect = RectF()
    /**
     * Pointer x in view pixels, starting at Integer.MIN_VALUE; onDrawPointer clamps it, so before
     * any update the pointer sits at the left edge.
     */
    private var lastX = Integer.MIN_VALUE
    private var sliderValue: Int = 0

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        isClickable = true

        val pointerShadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
        // Uses a software layer so the shadow from setShadowLayer is drawn on the pointer circle.
        // In edit mode the layer gets no paint.
        setLayerType(LAYER_TYPE_SOFTWARE, if (isInEditMode) null else gradientPaint)

        initGradientColors(type)

        pointerStrokePaint.color = Color.WHITE
        pointerStrokePaint.style = Paint.Style.STROKE
        pointerStrokePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)

        pointerFillPaint.setShadowLayer(pointerShadowSize, 0.0f, 0.0f, Color.GRAY)

        // Reads only the radius and sliderHeight attributes; any attribute that is absent keeps
        // its default.
        val array = context.obtainStyledAttributes(attrs, R.styleable.HsvSliderView)
        for (i in 0 until array.indexCount) {
            val attr = array.getIndex(i)
            if (attr == R.styleable.HsvSliderView_radius) {
                radius = array.getDimensionPixelSize(attr, 0).toFloat()
            } else if (attr == R.styleable.HsvSliderView_sliderHeight) {
                sliderHeight = array.getDimensionPixelSize(attr, -1)
            }
        }

        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRoundRect(gradientRect, radius, radius, gradientPaint)

        onDrawPointer(canvas)
    }

    private fun onDrawPointer(canvas: Canvas) {
        val width = height
        val pointerRadius = pointerWidth / 2
        val pointerStrokeThickness = pointerHeight / 2
        // Worked example: view height 40 with no padding gives r = 20, min(20, 40 - 40) + 20 = 20,
        // and max(20, 20) = 20, so the pointer is centered vertically.
        val x = max(viewRect.left, min(lastX.toFloat(), viewRect.right))
        val y = max(viewRect.top + pointerRadius, min((width / 2).toFloat(), viewRect.bottom - pointerHeight) + pointerRadius)

        pointerFillPaint.color = getColorForPointer()

        // The circle radius is half the pointer height minus 3dp. The shadowed fill is drawn
        // first, then the 3dp white outline on the same circle.
        val thickness = pointerStrokeThickness - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
        canvas.drawCircle(x, y, thickness, pointerFillPaint)
        canvas.drawCircle(x, y, thickness, pointerStrokePaint)
    }

    /**
     * The pointer previews the channel. On a hue slider it shows the pure hue, on a saturation
     * slider it ignores value, and on a value slider it shows the full color.
     */
    private fun getColorForPointer(): Int =
            when (type) {
                SliderType.HUE -> HsvColor(color.hue, 1f, 1f).toRgb()
                SliderType.SATURATION -> HsvColor(color.hue, color.saturation, 1f).toRgb()
                SliderType.VALUE -> color.toRgb()
            }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val height = bottom - top
        val availableHeight = height - paddingTop - paddingBottom
        // Centers a thinner bar vertically, e.g. available 40 and sliderHeight 10 give offset 15
        // at top and bottom.
        val offset = if (sliderHeight in 1..(availableHeight - 1))
            (availableHeight - sliderHeight) / 2
        else
            0
        gradientRect.set(
                paddingLeft.toFloat(),
                paddingTop.toFloat() + offset,
                (right - left - paddingRight).toFloat(),
                (height - paddingBottom - offset).toFloat()
        )
        viewRect.set(
                paddingLeft.toFloat(),
                paddingTop.toFloat(),
                (right - left - paddingRight).toFloat(),
                (height - paddingBottom).toFloat()
        )

        // The shader's end points come from gradientRect, so it has to be rebuilt whenever the
        // layout bounds change.
        if (changed) {
            setupGradientShade()
        }

        // The pointer always spans the full padded height, even when the bar is thinner.
        pointerWidth = availableHeight
        pointerHeight = availableHeight
        updatePointerPosition()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            // A disabled slider still consumes the touch but changes nothing.
            return true
        }

        lastX = event.x.toInt()
        onUpdateColorSelection(lastX)
        invalidate()

        when (event.action) {
            // Stops a scrolling parent from taking over the drag until the finger lifts or the
            // gesture is cancelled.
            MotionEvent.ACTION_DOWN -> parent.requestDisallowInterceptTouchEvent(true)

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent.requestDisallowInterceptTouchEvent(false)
        }

        return super.onTouchEvent(event)
    }

    private fun setupGradientShade() {
        // Both end points share the same y, so the gradient is horizontal. Null positions space
        // the stops evenly, and CLAMP extends the end colors past the bar.
        gradientPaint.shader = LinearGradient(gradientRect.left, gradientRect.top, gradientRect.right, gradientRect.top, gradientColors, null, Shader.TileMode.CLAMP)
    }

    private fun initGradientColors(type: SliderType) {
        gradientColors = when (type) {
            SliderType.HUE -> HUE_GRADIENT_COLORS
            SliderType.SATURATION -> intArrayOf(Color.WHITE, Color.TRANSPARENT)
            SliderType.VALUE -> intArrayOf(Color.BLACK, Color.TRANSPARENT)
        }
    }

    private fun onUpdateColorSelection(x: Int) {
        // Clamping to the bar keeps reported hues within 0..360 and fractions within 0..1.
        val xPosition = max(gradientRect.left, min(x.toFloat(), gradientRect.right)).toInt()

        when (type) {
            SliderType.HUE -> {
                hslChangeListener?.hueUpdated(pointToHue(xPosition.toFloat()))
            }
            SliderType.SATURATION -> {
                hslChangeListener?.saturationUpdated(pointToValue(xPosition.toFloat()))
            }
            SliderType.VALUE -> {
                hslChangeListener?.valueUpdated(pointToValue(xPosition.toFloat()))
            }
        }
    }

    private fun updatePointerPosition() {
        // Before layout the bar has no size, so the pointer is positioned later when onLayout
        // calls this method again.
        if (gradientRect.width() == 0f || gradientRect.height() == 0f) {
            return
        }

        lastX = when (type) {
            SliderType.HUE -> hueToPoint(sliderValue.toFloat())
            SliderType.SATURATION, SliderType.VALUE -> valueToPoint(sliderValue.toFloat())
        }
    }

    private fun pointToHue(x: Float): Float {
        // Example: with left 10 and width 200, x = 110 maps to 180 degrees.
        return (x - gradientRect.left) * 360f / gradientRect.width()
    }

    private fun hueToPoint(hue: Float): Int {
        return (gradientRect.left + hue * gradientRect.width() / 360).toInt()
    }

    private fun pointToValue(x: Float): Float {
        // Example: with left 10 and width 200, x = 60 maps to 0.25.
        return (x - gradientRect.left) * (1 / gradientRect.width())
    }

    private fun valueToPoint(sat: Float): Int {
        // Takes a percent, not a fraction. Example: 50 with left 10 and width 200 gives x = 110.
        return (gradientRect.left + sat * gradientRect.width() / 100).toInt()
    }

}

/**
 * Seven evenly spaced stops give each 60-degree step one sixth of the bar, which matches the
 * linear mapping in pointToHue.
 */
private val HUE_GRADIENT_COLORS = intArrayOf(
        Color.rgb(255, 0, 0),     // 0-degree red
        Color.rgb(255, 255, 0),   // 60-degree yellow
        Color.rgb(0, 255, 0),     // 120-degree green
        Color.rgb(0, 255, 255),   // 180-degree cyan
        Color.rgb(0, 0, 255),     // 240-degree blue
        Color.rgb(255, 0, 255),   // 300-degree magenta
        Color.rgb(255, 0, 0)      // 360-degree red
)
