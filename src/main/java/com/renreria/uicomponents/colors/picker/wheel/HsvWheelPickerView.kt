/*
 * Draws an HSV colour picker as a square view: an outer hue ring around an inner disc whose points
 * stand for saturation and value. onSizeChanged computes every radius, builds the ring path and
 * starts a background job for the disc's gradient bitmap; onDraw uses two fallback gradients until
 * that bitmap arrives. Touches pass through a small state machine that ties a gesture to the disc
 * or the ring at the first event inside one of them. Ring touches become hue from the angle, and
 * disc touches become saturation and value through a disc-to-square transformation whose inverse
 * places the pointer. Changes go to colorChangedListener and survive instance-state save and
 * restore.
 */
package com.renreria.uicomponents.colors.picker.wheel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import com.renreria.uicomponents.colors.ColorChangedListener
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.picker.wheel.transformations.EllipticalSquircleTransformation
import com.renreria.uicomponents.colors.picker.wheel.transformations.FgSquircleTransformation
import com.renreria.uicomponents.colors.picker.wheel.transformations.SimpleSquircleTransformation
import com.renreria.uicomponents.colors.picker.wheel.transformations.SquircleTransformation

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.properties.Delegates

/**
 * HSV Color wheel visual component.
 */
class HsvWheelPickerView : View {
    /**
     * Called after every touch-driven change, with the view's own color instance rather than a
     * copy; assigning color in code does not call it.
     */
    var colorChangedListener: ColorChangedListener? = null

    /**
     * Determines which transformation function to use to map disc coordinates to square coordinates and back
     */
    var transformationFunction = TransformationFunction.ELLIPTICAL

    /**
     * the hsv colour displayed in the wheel
     */
    var color: HsvColor by Delegates.observable(HsvColor(0f, 0f, 1f)) { _, old, new ->
        if (old != new) {
            // Only reassignment reaches this observer, so touch handlers that change fields of the
            // current instance call invalidate themselves.
            invalidate()
        }
    }

    /**
     * Stays null until the first background job from onSizeChanged delivers, and onDraw branches
     * on that.
     */
    private var blackAndWhiteGradientBitmap: Bitmap? = null
    private var circleCenterX: Float = 0f
    private var circleCenterY: Float = 0f
    /**
     * All radii are set in onSizeChanged and stay 0 before the first layout, so touches before
     * then match no region.
     */
    private var hueOuterCircleRadius: Int = 0
    private var hueInnerCircleRadius: Int = 0
    private var saturationValueCircleRadius: Int = 0
    /**
     * Used as the full width of the pointer oval, not as a distance from its centre.
     */
    private var pressedPointerRadius: Float = 0f
    private var unpressedPointerRadius: Float = 0f

    /**
     * Chosen on each use from the value transformationFunction holds at that moment.
     */
    private val transformation: SquircleTransformation
        get() = when (transformationFunction) {
            // A new instance is built on each read, so every coordinate conversion allocates one.
            TransformationFunction.SIMPLE -> SimpleSquircleTransformation()
            TransformationFunction.FGS -> FgSquircleTransformation()
            else -> EllipticalSquircleTransformation()
        }

    /**
     * A copy made with MotionEvent.obtain, because the framework reuses the event objects it
     * passes in; it is the origin for the 4-pixel drag threshold.
     */
    private var lastActionDownEvent: MotionEvent? = null
    private var touchActionState: TouchActionState = TouchActionState.IDLE

    private var bitmapLoadingDisposable: Disposable? = null

    /**
     * White outline, 2dp wide, drawn over each pointer's fill.
     */
    private val colorPointerStrokePaint by lazy {
        val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        Paint().apply {
            style = Paint.Style.STROKE
            setStrokeWidth(strokeWidth)
            color = Color.WHITE
            isAntiAlias = true
        }
    }
    /**
     * Its colour is overwritten just before each pointer is drawn.
     */
    private val colorPointerFillPaint by lazy {
        val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        Paint().apply {
            style = Paint.Style.FILL
            setStrokeWidth(strokeWidth)
            isAntiAlias = true
        }
    }
    private val saturationValuePaint by lazy {
        Paint().apply {
            isAntiAlias = true
            isDither = true
        }
    }
    private val huePaint by lazy {
        Paint().apply {
            isAntiAlias = true
            isDither = true
        }
    }
    /**
     * Filled ring between the inner and outer hue radii, rebuilt on every size change.
     */
    private val valueSliderPath = Path()
    private val colorPointerRect = RectF()

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Forces a square view by taking the smaller of the two offered sizes; the measure mode is
        // not consulted.
        val size = Math.min(widthSize, heightSize)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Fully saturated, full-value version of the current hue, the colour the disc shows at
        // maximum saturation and value.
        val baseHue = HsvColor(color.hue, 1f, 1f)

        // The paint is reset because drawTempSaturationValueCircle may have left a shader on it
        // from the last frame.
        saturationValuePaint.reset()
        saturationValuePaint.isAntiAlias = true
        saturationValuePaint.isDither = true
        // With SRC_IN, the filter's colour replaces the paint's own colour, so the disc is filled
        // with the pure base hue.
        saturationValuePaint.colorFilter =
            PorterDuffColorFilter(baseHue.toRgb(), PorterDuff.Mode.SRC_IN)
        canvas.drawCircle(cx, cy, saturationValueCircleRadius.toFloat(), saturationValuePaint)

        val saturationValueBitmap = blackAndWhiteGradientBitmap
        if (saturationValueBitmap != null) {
            // The bitmap is centred on the view; its half size uses integer division, so odd
            // widths shift it half a pixel left and up before the floor.
            canvas.drawBitmap(
                saturationValueBitmap,
                floor((cx - saturationValueBitmap.width / 2).toDouble()).toFloat(),
                floor((cy - saturationValueBitmap.height / 2).toDouble()).toFloat(),
                null
            )
        } else {
            drawTempSaturationValueCircle(canvas, cx, cy)
        }

        // Ring and pointers are drawn last so they sit over the disc.
        drawHueSlider(canvas, cx, cy)
        drawCircularColorPointers(canvas)
    }

    private fun drawTempSaturationValueCircle(canvas: Canvas, cx: Float, cy: Float) {
        // The hue filter from onDraw is cleared so the gradient colours stay as given.
        saturationValuePaint.colorFilter = null

        saturationValuePaint.shader = LinearGradient(
            cx - saturationValueCircleRadius,
            cy,
            cx + saturationValueCircleRadius,
            cy,
            intArrayOf(Color.WHITE, Color.TRANSPARENT),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, saturationValueCircleRadius.toFloat(), saturationValuePaint)

        // Second overlay from the first colour at the bottom to transparent at the top, darkening
        // the lower half to suggest lower value.
        saturationValuePaint.shader = LinearGradient(
            cx,
            cy + saturationValueCircleRadius,
            cx,
            cy - saturationValueCircleRadius,
            intArrayOf(-0x1000000, Color.TRANSPARENT),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, saturationValueCircleRadius.toFloat(), saturationValuePaint)
    }

    private fun drawCircularColorPointers(canvas: Canvas) {
        // The pointer drawn second ends up on top: the saturation/value pointer while it is being
        // dragged, the hue pointer otherwise.
        if (touchActionState == TouchActionState.INNER_CIRCLE_MOVEMENT) {
            drawHuePointer(canvas)
            drawSaturationValuePointer(canvas)
        } else {
            drawSaturationValuePointer(canvas)
            drawHuePointer(canvas)
        }
    }

    private fun drawHuePointer(canvas: Canvas) {
        val cx = width.div(2)
        val cy = height.div(2)
        // The angle is 180 minus the hue so that, with the negated cos and sin below, hue grows
        // anticlockwise on screen. Hue 0 gives 180°, cos = -1, so the pointer sits right of
        // centre; hue 90 gives 90°, sin = 1, so it sits above centre.
        val hueRadians = Math.toRadians((180 - color.hue).toDouble())
        // The pointer rides the ring's middle radius, inner + (outer - inner) / 2 in integer
        // arithmetic; with radii 455 and 348 that is 348 + 53 = 401.
        val hueX =
            cx + (-cos(hueRadians) * (hueInnerCircleRadius + (hueOuterCircleRadius - hueInnerCircleRadius) / 2)).toInt()
        val hueY =
            cy + (-sin(hueRadians) * (hueInnerCircleRadius + (hueOuterCircleRadius - hueInnerCircleRadius) / 2)).toInt()
        val radius = if (touchActionState == TouchActionState.OUTER_CIRCLE_MOVEMENT) {
            pressedPointerRadius
        } else {
            unpressedPointerRadius
        }
        // The oval's top-left corner is truncated to whole pixels before the width is added.
        colorPointerRect.set(
            (hueX - radius / 2).toInt().toFloat(),
            (hueY - radius / 2).toInt().toFloat(),
            (hueX - radius / 2).toInt().toFloat() + radius,
            (hueY - radius / 2).toInt().toFloat() + radius
        )
        colorPointerFillPaint.color = HsvColor(color.hue, 1f, 1f).toRgb()
        canvas.drawOval(colorPointerRect, colorPointerFillPaint)
        canvas.drawOval(colorPointerRect, colorPointerStrokePaint)
    }

    private fun drawSaturationValuePointer(canvas: Canvas) {
        val cx = width.div(2)
        val cy = height.div(2)
        // Maps saturation and value from [0,1] to a point in the unit disc, then scales it by the
        // disc radius in pixels.
        val svPoint = squareToDiscTransform(color.saturation, color.value)
        val svX = cx + svPoint.x * saturationValueCircleRadius
        val svY = cy + svPoint.y * saturationValueCircleRadius
        val radius = if (touchActionState == TouchActionState.INNER_CIRCLE_MOVEMENT) {
            pressedPointerRadius
        } else {
            unpressedPointerRadius
        }
        colorPointerRect.set(
            svX - radius / 2,
            svY - radius / 2,
            svX - radius / 2 + radius,
            svY - radius / 2 + radius
        )
        colorPointerFillPaint.color = color.toRgb()
        canvas.drawOval(colorPointerRect, colorPointerFillPaint)
        canvas.drawOval(colorPointerRect, colorPointerStrokePaint)
    }

    private fun drawHueSlider(canvas: Canvas, cx: Float, cy: Float) {
        // Sweep colours in reverse order: slot 12 - i gets hue i·30, so slot 0 and slot 12 are
        // both hue 0. SweepGradient runs clockwise from 3 o'clock, which makes hue increase
        // anticlockwise, as it does for the pointer and for outerCircleTouch.
        val hueColors =
            IntArray(13) // +1 because gradient needs same color on start and end(for example red[0] & red[12])
        val scale = 30
        val hsv = floatArrayOf(0f, 1f, 1f)
        for (i in hueColors.indices) {
            // Parsed as (i * scale) % 360, so i = 12 gives 360 % 360 = 0.
            hsv[0] = i * scale % 360.toFloat()
            val color = Color.HSVToColor(hsv)
            hueColors[hueColors.size - 1 - i] = color
        }
        huePaint.shader = SweepGradient(cx, cy, hueColors, null)
        canvas.drawPath(valueSliderPath, huePaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        circleCenterX = w / 2f
        circleCenterY = h / 2f

        // Only the width is used, which onMeasure makes equal to the height. For w = 1000: 500 -
        // 45 = 455 outer, 348 inner, 320 disc, 182 pressed and about 67.3 unpressed pointer size.
        val maxVisibleCircleRadius = w / 2 - (w * 0.045f).toInt()
        hueOuterCircleRadius = maxVisibleCircleRadius
        hueInnerCircleRadius = (maxVisibleCircleRadius * 0.765).toInt()
        saturationValueCircleRadius =
            (maxVisibleCircleRadius * 0.704).toInt()
        pressedPointerRadius = maxVisibleCircleRadius * 0.4f
        unpressedPointerRadius = maxVisibleCircleRadius * 0.148f

        // Disposes any job still running for the old size so that a bitmap for a stale radius
        // cannot replace the new one.
        if (bitmapLoadingDisposable != null && !bitmapLoadingDisposable!!.isDisposed) {
            bitmapLoadingDisposable!!.dispose()
        }
        // The bitmap is built on the computation scheduler and stored on the main thread. It
        // reflects the transformation in effect at this call, while touches and pointers read
        // transformationFunction afresh each time.
        bitmapLoadingDisposable =
            HsvWheelHelper.createSaturationValueBitmaps(transformation, saturationValueCircleRadius)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe { bitmap ->
                    blackAndWhiteGradientBitmap = bitmap
                    invalidate()
                }

        val outerCircleRect = RectF(
            circleCenterX - hueOuterCircleRadius,
            circleCenterY - hueOuterCircleRadius,
            circleCenterX + hueOuterCircleRadius,
            circleCenterY + hueOuterCircleRadius
        )
        val innerCircleRect = RectF(
            circleCenterX - hueInnerCircleRadius,
            circleCenterY - hueInnerCircleRadius,
            circleCenterX + hueInnerCircleRadius,
            circleCenterY + hueInnerCircleRadius
        )
        // Canvas angles start at 3 o'clock and run clockwise, so 270 is the top. The four arcs
        // trace two half-annuli, left then right, joined by arcTo's connecting lines, and filling
        // them paints the ring.
        valueSliderPath.reset()
        valueSliderPath.arcTo(outerCircleRect, 270f, -180f)
        valueSliderPath.arcTo(innerCircleRect, 90f, 180f)
        valueSliderPath.arcTo(outerCircleRect, 270f, 180f)
        valueSliderPath.arcTo(innerCircleRect, 90f, -180f)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled view still consumes every event, so nothing passes through to views behind
        // it.
        if (!isEnabled) {
            return true
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            lastActionDownEvent = MotionEvent.obtain(event)
        }

        return when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val x = event.x.toInt()
                val y = event.y.toInt()
                val cx = width / 2f
                val cy = height / 2f
                val dx = x - cx
                val dy = y - cy
                // Distance of the truncated touch point from the centre, used to pick a region and
                // passed on as the disc offset.
                val d = sqrt((dx * dx + dy * dy).toDouble()).toFloat()

                setNextActionState(event, d)

                // Both the tap state and the drag state of a region are handled, so a press alone
                // already changes the colour.
                if (touchActionState == TouchActionState.INNER_CIRCLE_MOVEMENT || touchActionState == TouchActionState.INNER_CIRCLE_TOUCH) {
                    innerCircleTouch(d, dx, dy)
                } else if (touchActionState == TouchActionState.OUTER_CIRCLE_MOVEMENT || touchActionState == TouchActionState.OUTER_CIRCLE_TOUCH) {
                    outerCircleTouch(dx, dy)
                }

                true
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Dropping back to IDLE shrinks the active pointer, hence the redraw.
                touchActionState = TouchActionState.IDLE
                invalidate()
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    private fun setNextActionState(event: MotionEvent, d: Float) {
        // A tap state becomes a drag once the pointer has moved more than 4 px from the down point
        // on either axis. From IDLE, a point inside the disc or within the ring claims the
        // gesture, and a move event can do this too. A point in the gap between the disc and the
        // ring, or outside the ring, leaves the state IDLE. A claimed region keeps the gesture
        // until up or cancel, even if the finger leaves it.
        touchActionState = if (touchActionState == TouchActionState.INNER_CIRCLE_TOUCH
            && touchesDistanceBiggerThanThreshold(event, lastActionDownEvent)
        ) {
            TouchActionState.INNER_CIRCLE_MOVEMENT
        } else if (touchActionState == TouchActionState.OUTER_CIRCLE_TOUCH
            && touchesDistanceBiggerThanThreshold(event, lastActionDownEvent)
        ) {
            TouchActionState.OUTER_CIRCLE_MOVEMENT
        } else if (touchActionState == TouchActionState.IDLE && d <= saturationValueCircleRadius) {
            TouchActionState.INNER_CIRCLE_TOUCH
        } else if (touchActionState == TouchActionState.IDLE && d >= hueInnerCircleRadius && d <= hueOuterCircleRadius) {
            TouchActionState.OUTER_CIRCLE_TOUCH
        } else {
            touchActionState
        }
    }

    /**
     * Despite their names, cx and cy are offsets from the centre, divided by the radius here to
     * give unit-disc coordinates.
     */
    private fun innerCircleTouch(d: Float, cx: Float, cy: Float) {
        var newSV: PointF? = null

        if (d <= saturationValueCircleRadius) {
            newSV = discToSquareTransform(
                cx / saturationValueCircleRadius,
                cy / saturationValueCircleRadius
            )
        } else {
            val selectedPoint = PointF(cx, cy)
            val center = PointF(0f, 0f)
            // clamp a touch outside the disc to the disc's edge along the line to the center
            val inCircleSelectedPoint =
                HsvWheelHelper.intersectCircleAndLine(
                    selectedPoint,
                    center,
                    saturationValueCircleRadius.toFloat()
                )
            // If the helper returns null, newSV stays null and the colour is left as it was.
            if (inCircleSelectedPoint != null) {
                newSV =
                    discToSquareTransform(
                        inCircleSelectedPoint.x / saturationValueCircleRadius,
                        inCircleSelectedPoint.y / saturationValueCircleRadius
                    )
            }
        }

        if (newSV != null) {
            // Changes the current HsvColor in place, which is why the listener and invalidate are
            // called explicitly.
            color.saturation = newSV.x
            color.value = newSV.y
            colorChangedListener?.onColorChanged(color)
            invalidate()
        }
    }

    private fun outerCircleTouch(dx: Float, dy: Float) {
        // Negating atan2 turns the screen's downward y into an anticlockwise angle, and the two
        // added 180s with % 360 bring it into [0, 360). A touch straight right gives 0, and one
        // straight above gives atan2 = -90°, so hue 90.
        color.hue = (Math.toDegrees(-atan2(dy.toDouble(), dx.toDouble())) + 180f + 180).toFloat() % 360
        colorChangedListener?.onColorChanged(color)
        invalidate()
    }

    override fun onSaveInstanceState(): Parcelable? {
        // The parent's state is nested under its own key, so onRestoreInstanceState must unpack
        // both the same way.
        with(Bundle()) {
            putParcelable("color", color)
            putParcelable("super", super.onSaveInstanceState())
            return this
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is Bundle) {
            // Assigning through the delegate redraws if the restored colour differs.
            color = state.getParcelable("color")
            super.onRestoreInstanceState(state.getParcelable("super"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Picks the mapping between the unit disc and the saturation/value square; ELLIPTICAL is also
     * the fallback branch in the transformation getter.
     */
    enum class TransformationFunction {
        ELLIPTICAL, SIMPLE, FGS
    }

    private fun discToSquareTransform(u: Float, v: Float): PointF {
        val ev = floatArrayOf(u, v)
        transformation.discToSquare(ev)
        val p = PointF()
        // Turns square coordinates in [-1,1] into saturation and value in [0,1], flipping y so
        // that the top of the disc is the highest value. For example, (1, -1) gives saturation 1
        // and value 1.
        p.x = (ev[0] + 1) / 2
        p.y = (1 - ev[1]) / 2
        return p
    }

    private fun squareToDiscTransform(x: Float, y: Float): PointF {
        val ev = FloatArray(2)
        // Inverse of the mapping in discToSquareTransform: saturation 1 and value 1 give (1, -1)
        // before the transformation is applied.
        ev[0] = 2 * x - 1 // NB! x in the range [-1 1]
        ev[1] = 1 - 2 * y // NB! y in the range [-1 1]
        transformation.squareToDisc(ev)
        val p = PointF()
        p.x = ev[0]
        p.y = ev[1]
        return p
    }

    private fun touchesDistanceBiggerThanThreshold(
        firstEvent: MotionEvent,
        secondEvent: MotionEvent?
    ): Boolean {
        // With no stored down event, the movement always counts as past the threshold.
        if (secondEvent != null) {
            val xTravel = abs(firstEvent.x - secondEvent.x)
            val yTravel = abs(firstEvent.y - secondEvent.y)
            if (!(xTravel > 4f) && !(yTravel > 4f)) {
                return false
            }
        }
        return true
    }

    /**
     * TOUCH states are presses that have not yet moved past the threshold, and MOVEMENT states are
     * drags that enlarge the matching pointer.
     */
    private enum class TouchActionState {
        INNER_CIRCLE_TOUCH, OUTER_CIRCLE_TOUCH, INNER_CIRCLE_MOVEMENT, OUTER_CIRCLE_MOVEMENT, IDLE
    }
}
