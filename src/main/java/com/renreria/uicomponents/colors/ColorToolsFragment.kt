/*
 * Runs the color tools screen. It inflates the layout, wires the toolbar buttons and passes every
 * color and palette callback to a ColorToolsController built from the model in its arguments. The
 * controller calls back into updateToolbar and changeEnabledStateOfButton to show the current tool
 * state. A host taken from the parent fragment, or else from the context, supplies the state
 * listener and handles reset clicks. The model must arrive through newInstance, and the
 * controller's current model is written into the saved state.
 */
package com.renreria.uicomponents.colors

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.callback.ColorToolsHost
import com.renreria.uicomponents.colors.model.ColorToolsModel
import com.renreria.uicomponents.colors.model.ColorToolsState
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.palette.ColorPaletteFragment
import com.renreria.uicomponents.extensions.changeVisibilityWithFade

class ColorToolsFragment : Fragment(), ColorChangedListener, ColorPaletteFragment.PaletteListener {

    internal val childFragmentContainerId = R.id.pickerContainer

    private lateinit var controller: ColorToolsController
    private var colorToolsHostCallback: ColorToolsHost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments without a model, as with the default constructor, throw here, so the fragment
        // must be created through newInstance.
        val model = arguments?.getParcelable<ColorToolsModel>(EXTRA_TOOLS_MODEL)
        controller = model?.let {
            ColorToolsController(this, it, childFragmentManager)
        } ?: throw IllegalStateException(CREATION_EXCEPTION_MESSAGE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_color_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view exists by this point, so the controller can work on it. The host callback was
        // set earlier in onAttach, which the lifecycle runs first, so its listener can be passed
        // on here.
        controller.init()
        controller.colorToolsStateListener = colorToolsHostCallback?.colorToolsStateListener

        requireView().findViewById<AppCompatImageView>(R.id.changePickerButton).setOnClickListener {
            controller.changePickerButtonClick()
        }
        requireView().findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            controller.openPalette()
        }
        requireView().findViewById<AppCompatImageView>(R.id.confirmButton).setOnClickListener {
            controller.confirmButtonClick()
        }
        // Reset goes to the host rather than the controller. It does nothing when no host is
        // attached.
        requireView().findViewById<AppCompatImageView>(R.id.resetButton).setOnClickListener {
            colorToolsHostCallback?.onResetColorsClicked()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A nested fragment takes its host from the parent fragment. Otherwise the context must
        // implement ColorToolsHost, and a mismatch fails with ClassCastException at attach time.
        colorToolsHostCallback = if (parentFragment != null) {
            parentFragment as? ColorToolsHost ?: throw ClassCastException(
                    "$parentFragment must implement ${ColorToolsHost::class.java.name}")
        } else {
            this.context as? ColorToolsHost ?: throw ClassCastException(
                    "${this.context} must implement ${ColorToolsHost::class.java.name}")
        }
    }

    override fun onDetach() {
        super.onDetach()
        colorToolsHostCallback = null
        // Clearing both references stops the controller from reporting state to a host that is no
        // longer attached.
        controller.colorToolsStateListener = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the controller's model, which may have changed since creation, under the same key
        // the arguments use.
        outState.putParcelable(EXTRA_TOOLS_MODEL, controller.model)
        super.onSaveInstanceState(outState)
    }

    /**
     * Picker states show the back, change-picker, divider and confirm controls. Other states show
     * only reset, which is enabled only when the palette colors were modified.
     */
    internal fun updateToolbar(model: ColorToolsModel) {
        val isPicker = model.currentToolState.isPicker()

        view?.findViewById<TextView>(R.id.pickerTitle)?.let {
            it.text = resources.getString(model.currentToolState.titleResId)
        }

        val backButtonVisibility = if (isPicker) View.VISIBLE else View.GONE
        val resetButtonVisibility = if (!isPicker) View.VISIBLE else View.GONE

        // This local extension only renames the faded visibility change for the image buttons. The
        // divider is a plain View, so it calls changeVisibilityWithFade directly.
        fun AppCompatImageView.visibility(visibility: Int) {
            this.changeVisibilityWithFade(visibility)
        }

        requireView().findViewById<AppCompatImageView>(R.id.backButton).visibility(backButtonVisibility)
        requireView().findViewById<AppCompatImageView>(R.id.changePickerButton).visibility(backButtonVisibility)
        requireView().findViewById<View>(R.id.bottomNavigationDivider).changeVisibilityWithFade(backButtonVisibility)
        requireView().findViewById<AppCompatImageView>(R.id.confirmButton).visibility(backButtonVisibility)
        requireView().findViewById<AppCompatImageView>(R.id.resetButton).visibility(resetButtonVisibility)
        requireView().findViewById<AppCompatImageView>(R.id.resetButton).isEnabled = model.paletteColorsModified

        // The change-picker icon shows the other picker: the sliders icon on the wheel and the
        // wheel icon on the sliders. Other states keep the current icon.
        if (model.currentToolState == ColorToolsState.HSV_WHEEL) {
            requireView().findViewById<AppCompatImageView>(R.id.changePickerButton).setImageResource(R.drawable.btn_sliders_selector)
        } else if (model.currentToolState == ColorToolsState.HSV_SLIDERS) {
            requireView().findViewById<AppCompatImageView>(R.id.changePickerButton).setImageResource(R.drawable.btn_wheel_selector)
        }
    }

    /**
     * Lets the controller enable or disable one toolbar button through the PageButton mapping.
     */
    internal fun changeEnabledStateOfButton(button: PageButton, enabled: Boolean) {
        getViewOf(button).isEnabled = enabled
    }

    private fun getViewOf(button: PageButton): View {
        // The when covers every PageButton value. requireView throws if the fragment has no view
        // yet.
        return when (button) {
            PageButton.BACK -> requireView().findViewById(R.id.backButton)
            PageButton.RESET -> requireView().findViewById(R.id.resetButton)
            PageButton.SAVE -> requireView().findViewById(R.id.confirmButton)
            PageButton.CHANGE_PICKER -> requireView().findViewById(R.id.changePickerButton)
        }
    }

    internal enum class PageButton {
        BACK, RESET, SAVE, CHANGE_PICKER
    }

    /**
     * These public and listener methods hold no logic of their own and delegate straight to the
     * controller.
     */
    fun resetTools() = controller.resetTools()

    fun resetColorsToDefault() = controller.resetColorsToDefault()

    override fun onColorChanged(color: HsvColor) = controller.onColorChanged(color)

    override fun onCustomPaletteColorChanged(position: Int, color: HsvColor) = controller.onCustomPaletteColorChanged(position, color)

    override fun onShowPicker() = controller.onShowPicker()

    override fun onPaletteSelectionChanged(position: Int, colorEmpty: Boolean) = controller.onPaletteSelectionChanged(position, colorEmpty)

    override fun onPalettePageChanged(page: Int) = controller.onPalettePageChanged(page)

    companion object {
        @JvmStatic
        fun newInstance(model: ColorToolsModel): ColorToolsFragment {
            val fragment = ColorToolsFragment()
            val args = Bundle()
            // Placing the model in the arguments lets onCreate build the controller. The framework
            // also keeps arguments when it recreates the fragment.
            args.putParcelable(EXTRA_TOOLS_MODEL, model)
            fragment.arguments = args
            return fragment
        }
    }
}
