package com.renreria.uicomponents.colors.picker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.model.HsvColor
import kotlin.properties.Delegates

/**
 * A custom view composed of 2 smaller ones:
 * - one for the current selected color
 * - one for the color set last time the user settled a new color.
 *
 * The user is able to reset the selected color to what was set last time by just tapping on the initial color view.
 */
class ColorMixtureView : LinearLayout {

    private var initialColorView: View? = null
    private var mixedColorView: View? = null

    /**
     * The callback only fires on assignment, so the swatch keeps the layout's own background until
     * a colour is first set. Backgrounds that are not a GradientDrawable are left unchanged.
     */
    var initialColor: HsvColor by Delegates.observable(HsvColor.fromRgb(Color.WHITE)) { _, _, new ->
        (initialColorView?.background as? GradientDrawable)?.setColor(new.toRgb())
    }
    var mixedColor: HsvColor by Delegates.observable(HsvColor.fromRgb(Color.WHITE)) { _, _, new ->
        (mixedColorView?.background as? GradientDrawable)?.setColor(new.toRgb())
    }

    var mixedColorResetListener: ((mixedColor: HsvColor) -> Unit)? = null

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflateLayout()
    }

    private fun inflateLayout() {
        with(LinearLayout.inflate(context, R.layout.color_mixture_layout, this)) {
            // previousColorView holds the initial colour and currentColorView the mixed one. The
            // tap handler below depends on this mapping.
            initialColorView = findViewById(R.id.previousColorView)
            mixedColorView = findViewById(R.id.currentColorView)
        }

        initialColorView?.setOnClickListener {
            // When nothing has changed, a tap neither reassigns the colour nor notifies the
            // listener.
            if (initialColor != mixedColor) {
                mixedColor = initialColor.copy()
                // The listener receives a copy, not the object stored in mixedColor.
                mixedColorResetListener?.invoke(mixedColor.copy())
            }
        }
    }

}
