/*
 * Draws semantic overlay rectangles over a child PhotoView and turns taps on the photo into
 * overlay selection. When a PhotoView child is added, its matrix changes are copied into
 * displayMatrix and its taps are routed to handleOverlayClicks. dispatchDraw then draws the
 * overlays through that same matrix, so the rectangles follow zoom and pan. Overlay bounds are
 * therefore in the photo's image coordinates, and taps are hit-tested after those bounds are
 * mapped into view coordinates. Setting overlays or the selection invalidates the view, so the
 * drawing stays in step.
 */
package com.renreria.mate.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import io.getstream.photoview.OnMatrixChangedListener
import io.getstream.photoview.OnViewTapListener
import io.getstream.photoview.PhotoView
import com.renreria.mate.R

/**
 * Class for handling activating semantic overlays and delegating the click events
 */
class OverlayPhotoViewContainer @JvmOverloads constructor(context: Context, attr: AttributeSet?=null, defStyle: Int =0)
    : FrameLayout(context, attr, defStyle) {

    var photoView: PhotoView? = null
        /**
         * Moves the matrix listener from the previous PhotoView to the new one and installs a
         * default tap listener that only tracks the selection; a later setOnOverlayClickListener
         * call replaces that tap listener.
         */
        private set(value) {
            field?.setOnMatrixChangeListener(null)

            field = value

            value?.setOnMatrixChangeListener(object: OnMatrixChangedListener {
                override fun onMatrixChanged(f: RectF?) {
                    photoView?.getDisplayMatrix(displayMatrix)
                    invalidate()
                }
            })

            setOnOverlayClickListener(object: OnOverlaySelectedListener {
                override fun onOverlaySelected(overlay: Overlay) {
                    selectedOverlay = overlay
                    Log.d("SemanticOverlayView", "Clicked overlay: ${overlay.bounds}")
                }

                override fun onNothingSelected() {
                    selectedOverlay = null
                }
            })
        }

    var overlays : List<Overlay>? = null
        set(value) {
            field = value
            invalidate()
        }

    private var selectedOverlay: Overlay? = null
        set(value) {
            field = value
            invalidate()
        }

    private val fillPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.semantic_overlay)
        style = Paint.Style.FILL
        // Set after color, because setting color also sets the paint's alpha and would overwrite
        // this value.
        alpha = resources.getInteger(R.integer.overlay_alpha)
    }
    private val strokePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.semantic_overlay)
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.overlay_stroke_width)
    }
    private val cornerRadius: Float = resources.getDimension(R.dimen.overlay_corner_radius)

    private var displayMatrix = Matrix()

    /**
     * Two overlays count as the same selection when they are the same object or share a non-null
     * tag.
     */
    class Overlay(val bounds: RectF, val tag: Any? = null)

    interface OnOverlaySelectedListener {
        fun onOverlaySelected(overlay: Overlay)
        fun onNothingSelected()
    }

    /**
     * Only this two-argument addView, which XML inflation uses, captures a PhotoView; a later
     * PhotoView child replaces the earlier one as photoView.
     */
    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        super.addView(child, params)
        if (child is PhotoView) {
            photoView = child
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // Runs after super.dispatchDraw, so the rectangles sit on top of the photo; a null or
        // empty list draws nothing.
        overlays?.takeIf { it.isNotEmpty() }?.let { currentOverlays ->

            canvas.save()

            // Match display matrix from OverlayView's ImageView
            canvas.concat(displayMatrix)

            // Selected and non-selected overlays are drawn with different strategies
            for (overlay in currentOverlays) {
                // Selection is matched by tag, or by identity when the tag is null.
                val paint = if (isSelected(overlay)) strokePaint else fillPaint
                canvas.drawRoundRect(overlay.bounds, cornerRadius, cornerRadius, paint)
            }

            // Restoring keeps the display matrix from affecting anything drawn after the overlays.
            canvas.restore()
        }
    }

    /**
     * Set listener for selecting or unselecting overlays
     */
    fun setOnOverlayClickListener(listener: OnOverlaySelectedListener?) {
        // Does nothing while photoView is null, so it only takes effect once a PhotoView child has
        // been added; a null listener stops tap handling without changing the selection.
        if (listener == null)
            photoView?.setOnViewTapListener(null)
        else
            photoView?.setOnViewTapListener(object : OnViewTapListener {
                override fun onViewTap(view: View?, x: Float, y: Float) {
                    handleOverlayClicks(x, y, listener)
                }
            })
    }

    /**
     * Handle clicks between overlays, and delegate them to the listener
     */
    private fun handleOverlayClicks(x: Float, y: Float, listener: OnOverlaySelectedListener) {

        // A scratch rect is needed because mapRect changes its argument in place, and
        // overlay.bounds must stay in image coordinates.
        val tmpBounds = RectF()

        overlays?.let { ovlays ->
            for (overlay in ovlays) {
                tmpBounds.set(overlay.bounds)
                // Example: bounds (10,10,20,20) under a matrix scaling by 2 and translating x by 5
                // become (25,20,45,40), so a tap at (30,30) hits this overlay.
                displayMatrix.mapRect(tmpBounds)

                if (tmpBounds.contains(x, y)) {

                    // The first overlay in list order that contains the tap wins, and tapping the
                    // already selected overlay again toggles it off.
                    if (isSelected(overlay)) {
                        clearSelectedOverlay()
                        listener.onNothingSelected()
                    } else {
                        selectedOverlay = overlay
                        listener.onOverlaySelected(overlay)
                    }
                    return
                }
            }
        }

        // Reached when no overlay contains the tap, and also when overlays is null.
        clearSelectedOverlay()
        listener.onNothingSelected()
    }

    fun clearOverlays() {
        clearSelectedOverlay()
        overlays = null
    }

    fun clearSelectedOverlay() {
        selectedOverlay = null
    }

    private fun isSelected(overlay: Overlay): Boolean {
        val selected = selectedOverlay ?: return false
        // Example: if overlays is replaced by a new list whose items carry the same tags, the item
        // with the selected tag is still drawn as selected.
        return selected === overlay || (selected.tag != null && selected.tag == overlay.tag)
    }
}
