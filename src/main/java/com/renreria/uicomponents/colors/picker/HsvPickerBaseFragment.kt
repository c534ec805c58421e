/*
 * Hosts an HSV color picker: it reads an initial and a mixed color from the fragment arguments,
 * shows both in a ColorMixtureView once the view exists, and sends each onColorChanged call to
 * that view and on to an outer listener. The outer listener is set in onAttach. It is the parent
 * fragment if there is one, or else the host context, and attaching fails if that object does not
 * implement ColorChangedListener. Subclasses supply the picker view, which is disabled while an
 * enter animation plays.
 */
package com.renreria.uicomponents.colors.picker

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.ColorChangedListener
import com.renreria.uicomponents.colors.model.HsvColor

/**
 * Argument keys. Each value is read as a Parcelable HsvColor, and a missing value falls back to
 * white.
 */
const val INITIAL_COLOR_EXTRA = "INITIAL_COLOR_EXTRA"
const val MIXED_COLOR_EXTRA = "MIXED_COLOR_EXTRA"

abstract class HsvPickerBaseFragment : Fragment(), ColorChangedListener {

    var initialColor: HsvColor = HsvColor.fromRgb(Color.WHITE)
    protected var mixedColor: HsvColor = HsvColor.fromRgb(Color.WHITE)

    protected var parentFragmentColorChangedListener: ColorChangedListener? = null

    private lateinit var colorMixtureView: ColorMixtureView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialColor = arguments?.getParcelable(INITIAL_COLOR_EXTRA) ?: HsvColor.fromRgb(Color.WHITE)
        mixedColor = arguments?.getParcelable(MIXED_COLOR_EXTRA) ?: HsvColor.fromRgb(Color.WHITE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onColorChanged and applyMixedColorToInitialColor use this lateinit field, so calling
        // either one before onViewCreated throws.
        colorMixtureView = view.findViewById(R.id.colorMixtureView)
        colorMixtureView.initialColor = initialColor
        colorMixtureView.mixedColor = mixedColor
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? =
        if (enter && nextAnim != 0) {
            AnimationUtils.loadAnimation(activity, nextAnim).also { animation ->
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation) { }

                    override fun onAnimationEnd(animation: Animation) {
                        // The picker stays disabled from the start of the enter animation to its
                        // end.
                        getPickerView()?.isEnabled = true
                    }

                    override fun onAnimationStart(animation: Animation) {
                        getPickerView()?.isEnabled = false
                    }
                })
            }
        } else {
            super.onCreateAnimation(transit, enter, nextAnim)
        }

    protected abstract fun getPickerView(): View?

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFragmentColorChangedListener = if (parentFragment != null) {
            try {
                parentFragment as ColorChangedListener
            } catch (e: ClassCastException) {
                throw ClassCastException(parentFragment.toString() +
                        " must implement " + ColorChangedListener::class.java.name)
            }
        } else {
            try {
                this.context as ColorChangedListener
            } catch (e: ClassCastException) {
                throw ClassCastException(this.context.toString() +
                        " must implement " + ColorChangedListener::class.java.name)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener stops color changes from reaching the old parent or activity after
        // detach.
        parentFragmentColorChangedListener = null
    }

    override fun onColorChanged(color: HsvColor) {
        // Only the mixed swatch follows live changes. The initial swatch changes only through
        // applyMixedColorToInitialColor.
        colorMixtureView.mixedColor = color
        parentFragmentColorChangedListener?.onColorChanged(color)
    }

    fun applyMixedColorToInitialColor() {
        // This updates the view's initial color only, not this fragment's initialColor field. It
        // stores a copy instead of sharing the same object.
        colorMixtureView.initialColor = colorMixtureView.mixedColor.copy()
    }

}
