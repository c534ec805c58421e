/*
 * Shows the HSV wheel picker: it inflates its layout, gives the wheel view a copy of the mixed
 * color, registers itself as the wheel's color listener, and forwards colors reset from the
 * mixture view to both the wheel and the parent listener. newInstance stores the initial and mixed
 * colors as parcelables in the arguments bundle.
 */
package com.renreria.uicomponents.colors.picker.wheel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.ColorChangedListener
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.picker.ColorMixtureView
import com.renreria.uicomponents.colors.picker.HsvPickerBaseFragment

class HsvWheelPickerFragment : HsvPickerBaseFragment(), ColorChangedListener {

    override fun getPickerView(): View = requireView().findViewById<HsvWheelPickerView>(R.id.colorWheelView)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_hsv_wheel_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<HsvWheelPickerView>(R.id.colorWheelView).color = mixedColor.copy()
        requireView().findViewById<HsvWheelPickerView>(R.id.colorWheelView).colorChangedListener = this

        // On reset the wheel takes the new color first, then the parent listener is told; with no
        // parent listener, the ?. call skips that step.
        requireView().findViewById<ColorMixtureView>(R.id.colorMixtureView).mixedColorResetListener = { newColor ->
            requireView().findViewById<HsvWheelPickerView>(R.id.colorWheelView).color = newColor
            parentFragmentColorChangedListener?.onColorChanged(newColor)
        }
    }

    companion object {

        fun newInstance(initialColor: HsvColor, mixedColor: HsvColor): HsvWheelPickerFragment =
            HsvWheelPickerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("INITIAL_COLOR_EXTRA", initialColor)
                    putParcelable("MIXED_COLOR_EXTRA", mixedColor)
                }
            }
    }
}
