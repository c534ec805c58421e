/*
 * An ImageView that draws one palette swatch. Its selectionStyle theme attribute, read once at
 * construction, picks the background drawable and may mark the view as expandable. On each
 * selection change, the view swaps its overlay image based on tintColor and, when expandable,
 * scales itself by expandableScale.
 */
package com.renreria.uicomponents.colors.palette

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.model.HsvColor

class ColorPaletteItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    var isExpandable = false
    /**
     * The default of 1f means an expandable item does not visibly grow until a caller sets a
     * larger value.
     */
    var expandableScale = 1f
    var tintColor: HsvColor? = null

    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SelectionStyle, 0, 0
        )
        try {
            // With no attribute the style is 0; any value other than 0 or 1 leaves the background
            // untouched.
            setCustomBackground(typedArray.getInteger(R.styleable.SelectionStyle_selectionStyle, 0))
        } finally {
            typedArray.recycle()
        }
    }

    private fun setCustomBackground(drawableType: Int) {
        when (drawableType) {
            0 -> {
                background = context.getDrawable(R.drawable.btn_color_selector)
            }
            1 -> {
                background = context.getDrawable(R.drawable.btn_color_selector_expandable)
                isExpandable = true
            }
        }
    }

    override fun setSelected(selected: Boolean) {
        if (isExpandable) {
            setSize(selected)
        }
        if (tintColor != null) {
            // This is a near-white test. For example, saturation 0.02 with value 0.98 gets the
            // selected-shadow image, but saturation 0.1 gets the plain one.
            if (selected && (tintColor!!.saturation <= 0.05 && tintColor!!.value >= 0.95)) {
                setImageResource(R.drawable.icn_color_shadow_selected)
            } else {
                setImageResource(R.drawable.icn_color_shadow)
            }
        } else {
            setImageResource(R.drawable.icn_color_shadow)
        }
        // The image is swapped before super runs, so the new drawable is in place when the
        // selected state changes.
        super.setSelected(selected)
    }

    private fun setSize(selected: Boolean) {
        if (selected) {
            scaleX = expandableScale
            scaleY = expandableScale
        } else {
            scaleX = 1f
            scaleY = 1f
        }
    }
}
