/*
 * Edits one HsvColor through three HsvSliderView instances, each with a text label and plus and
 * minus buttons. Slider callbacks and button clicks change the fields of color in place and then
 * call updateColor. updateColor pushes color back to every slider, rewrites the labels, moves each
 * label along its track and notifies colorChangedListener. Assigning a new color runs updateColor
 * through the observable delegate.
 */
package com.renreria.uicomponents.colors.picker.sliders

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.ColorChangedListener
import com.renreria.uicomponents.colors.model.HsvColor
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

/**
 * <p>
 * Component with three separate partial color pickers which user can interact with
 * </p>
 *
 * <p>
 * :: attributes ::
 * </p>
 *
 * <p>
 * None
 * </p>
 */

class HsvSlidersView : ConstraintLayout,
    HsvSliderView.HsvChangeListener {

    private lateinit var huePickerView: HsvSliderView
    private lateinit var saturationPickerView: HsvSliderView
    private lateinit var valuePickerView: HsvSliderView

    private lateinit var hueTextView: TextView
    private lateinit var saturationTextView: TextView
    private lateinit var valueTextView: TextView

    private lateinit var hueMinusButton: AppCompatButton
    private lateinit var huePlusButton: AppCompatButton
    private lateinit var saturationMinusButton: AppCompatButton
    private lateinit var saturationPlusButton: AppCompatButton
    private lateinit var valueMinusButton: AppCompatButton
    private lateinit var valuePlusButton: AppCompatButton

    /**
     * It is still null during construction, so the first updateColor call in init notifies no one.
     */
    var colorChangedListener: ColorChangedListener? = null

    /**
     * The observer fires only when the property is reassigned, not when hue, saturation or value
     * change on the current object, so every path that changes a field calls updateColor itself.
     */
    var color: HsvColor by Delegates.observable(HsvColor(1f, 1f, 1f)) { _, _, _ ->
        updateColor()
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    // region Basic functionality
    private fun init(context: Context) {
        // Passing this as root attaches the inflated layout to this view, so lookups on view find
        // the children of this container.
        val view = inflate(context, R.layout.layout_hsv_sliders, this)

        huePickerView = view.findViewById(R.id.huePickerView)
        saturationPickerView = view.findViewById(R.id.saturationPickerView)
        valuePickerView = view.findViewById(R.id.valuePickerView)

        hueTextView = view.findViewById(R.id.hueValue)
        saturationTextView = view.findViewById(R.id.saturationValue)
        valueTextView = view.findViewById(R.id.lightnessValue)

        hueMinusButton = view.findViewById(R.id.hueMinusButton)
        huePlusButton = view.findViewById(R.id.huePlusButton)
        saturationMinusButton = view.findViewById(R.id.saturationMinusButton)
        saturationPlusButton = view.findViewById(R.id.saturationPlusButton)
        valueMinusButton = view.findViewById(R.id.valueMinusButton)
        valuePlusButton = view.findViewById(R.id.valuePlusButton)

        huePickerView.type = HsvSliderView.SliderType.HUE
        saturationPickerView.type = HsvSliderView.SliderType.SATURATION
        valuePickerView.type = HsvSliderView.SliderType.VALUE

        // Labels and sliders are synced to the default color before setListeners connects this
        // view to the sliders.
        updateColor()
        setListeners()
    }
    // endregion

    // region Listener functionality
    override fun hueUpdated(hue: Float) {
        // This changes the current object in place, so the delegate does not fire and updateColor
        // must be called here.
        color.hue = hue
        updateColor()
    }

    override fun saturationUpdated(saturation: Float) {
        color.saturation = saturation
        updateColor()
    }

    override fun valueUpdated(value: Float) {
        color.value = value
        updateColor()
    }

    private fun setListeners() {
        huePickerView.hslChangeListener = this
        saturationPickerView.hslChangeListener = this
        valuePickerView.hslChangeListener = this

        hueMinusButton.setOnClickListener {
            // Hue steps by one degree and is clamped to 0..360. For example, 359.5 + 1 is stored
            // as 360.
            color.hue = max(color.hue - 1, 0f)
            updateColor()
        }
        huePlusButton.setOnClickListener {
            color.hue = min(color.hue + 1, 360f)
            updateColor()
        }
        saturationMinusButton.setOnClickListener {
            // Saturation and value step by 0.01 and are clamped to 0..1. For example, 0.995 + 0.01
            // = 1.005 is stored as 1.
            color.saturation = max(color.saturation - .01f, 0f)
            updateColor()
        }
        saturationPlusButton.setOnClickListener {
            color.saturation = min(color.saturation + .01f, 1f)
            updateColor()
        }
        valueMinusButton.setOnClickListener {
            color.value = max(color.value - .01f, 0f)
            updateColor()
        }
        valuePlusButton.setOnClickListener {
            color.value = min(color.value + .01f, 1f)
            updateColor()
        }
    }
    // endregion

    // region New color management
    internal fun updateColor() {
        // Change the pointer of the sliders
        huePickerView.color = color
        saturationPickerView.color = color
        valuePickerView.color = color

        // Change values texts
        hueTextView.text = color.hue.toInt().toString()
        // Hue is truncated, while saturation and value are shown as rounded percentages: hue 359.7
        // shows 359, and saturation 0.456 shows 46.
        saturationTextView.text = (Math.round(color.saturation * 100)).toString()
        valueTextView.text = (Math.round(color.value * 100)).toString()

        positionValuesText()

        colorChangedListener?.onColorChanged(color)
    }
    // endregion

    // region Methods that position the value texts according to the new color
    private fun positionValuesText() {
        // The bias maps each component onto 0..1 so that its label follows the slider. Hue 180
        // gives 0.5, which centres the label.
        changeViewHorizontalBias(hueTextView, color.hue / 360.0f)
        changeViewHorizontalBias(saturationTextView, color.saturation)
        changeViewHorizontalBias(valueTextView, color.value)
    }

    private fun changeViewHorizontalBias(view: View, bias: Float) {
        // The cast needs the label's parent to be a ConstraintLayout. Reassigning the params makes
        // the view request a new layout.
        val params = view.layoutParams as LayoutParams
        params.horizontalBias = bias
        view.layoutParams = params
    }
    // endregion

    override fun setEnabled(enabled: Boolean) {
        // Passes the enabled state on to the three sliders.
        super.setEnabled(enabled)
        huePickerView.isEnabled = enabled
        saturationPickerView.isEnabled = enabled
        valuePickerView.isEnabled = enabled
    }
}
