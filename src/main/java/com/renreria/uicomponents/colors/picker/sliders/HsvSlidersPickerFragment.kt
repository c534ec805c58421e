/*
 * Hosts an HsvSlidersView in a fragment built on HsvPickerBaseFragment. Once the view exists, it
 * gives the sliders a copy of the inherited mixedColor, registers the fragment as their color
 * listener and sends mixture resets back into the sliders.
 */
package com.renreria.uicomponents.colors.picker.sliders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.picker.HsvPickerBaseFragment
import kotlinx.android.synthetic.main.fragment_hsv_sliders_picker.view.*

class HsvSlidersPickerFragment : HsvPickerBaseFragment() {

    // Uses view!!, so it may only be called while the fragment's view exists.
    override fun getPickerView(): View = view!!.slidersView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_hsv_sliders_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A copy is passed because the sliders view changes the fields of the color it holds in
        // place.
        getView()!!.slidersView.color = mixedColor.copy()
        getView()!!.slidersView.colorChangedListener = this
        getView()!!.colorMixtureView.mixedColorResetListener = { color -> getView()!!.slidersView.color = color }
    }

    companion object {
        fun newInstance(initialColor: HsvColor, mixedColor: HsvColor): HsvSlidersPickerFragment {
            val fragment = HsvSlidersPickerFragment()
            val args = Bundle()
            args.putParcelable("INITIAL_COLOR_EXTRA", initialColor)
            args.putParcelable("MIXED_COLOR_EXTRA", mixedColor)
            fragment.arguments = args
            return fragment
        }
    }
}
