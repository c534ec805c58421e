/*
 * Hosts a ColorToolsFragment inside an immersive modal bottom sheet that cannot be swiped away and
 * opens at a fixed peek height. The ColorToolsModel and the fullscreen choice travel in the
 * arguments bundle built by newInstance and are read back in onCreate. The model is then passed to
 * the child fragment in onViewCreated. As a ColorToolsHost, this fragment forwards the child's
 * requests to its own host, which is the parent fragment when there is one and otherwise the
 * context.
 */
package com.renreria.uicomponents.colors

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.renreria.uicomponents.R
import com.renreria.uicomponents.bottomSheet.ImmersiveBottomSheetDialogFragment
import com.renreria.uicomponents.colors.callback.ColorToolsHost
import com.renreria.uicomponents.colors.callback.ColorToolsStateListener
import com.renreria.uicomponents.colors.model.ColorToolsModel
import kotlin.math.ceil

/**
 * Fragment which consists of a [ColorToolsFragment] in a vertical modal bottom sheet layout
 */
class ColorToolsBottomSheetFragment : ImmersiveBottomSheetDialogFragment(), ColorToolsHost {
    /**
     * Set in onCreate from the arguments; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: ColorToolsModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = arguments?.getParcelable<ColorToolsModel>("EXTRA_TOOLS_MODEL")

        // Missing arguments, as with the no-argument constructor, make creation fail at once
        // rather than later, when the model is first used.
        if (data != null) {
            model = data
        } else {
            throw IllegalStateException("Creation of fragment should be made from newInstance method, not from default constructor !")
        }

        fullscreenMode = arguments?.getBoolean(EXTRA_FULLSCREEN_MODE)
                ?: throw IllegalStateException("Creation of fragment should be made from newInstance method, not from default constructor !")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_color_picker_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Using replace rather than add keeps only one ColorToolsFragment in the container.
        childFragmentManager.beginTransaction()
            .replace(R.id.picker_fragment_container, ColorToolsFragment.newInstance(model))
            .commit()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        disableSwipeDownToHide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("EXTRA_TOOLS_MODEL", model)
        outState.putBoolean(EXTRA_FULLSCREEN_MODE, fullscreenMode)
        super.onSaveInstanceState(outState)
    }

    private fun disableSwipeDownToHide() {
        // The sheet's behavior is held by the layout params of this view's parent. If the view is
        // null or any cast fails, nothing is changed.
        with((view?.parent as? View)?.layoutParams as? CoordinatorLayout.LayoutParams) {
            (this?.behavior as? BottomSheetBehavior<*>)?.apply {
                isHideable = false
                // The peek height fits two palette titles, two dividers and the tools container.
                // For example, 40 + 40 + 1 + 1 + 200 = 282 px, and a fractional sum such as 282.5
                // is rounded up to 283.
                val viewPeek = resources.getDimension(R.dimen.color_palette_title_height) * 2 +
                        resources.getDimension(R.dimen.divider_height) * 2 +
                        resources.getDimension(R.dimen.color_tools_fragment_container_height)
                peekHeight = ceil(viewPeek.toDouble()).toInt()
            }
        }
    }

    /**
     * Resolved on every read, not cached. The host is the parent fragment if there is one, else
     * the context, and a host that is not a ColorToolsHost throws ClassCastException.
     */
    override val colorToolsStateListener: ColorToolsStateListener?
        get() = if (parentFragment != null) {
            parentFragment as? ColorToolsHost
                ?: throw ClassCastException("$parentFragment must implement ${ColorToolsHost::class.java.name}")
        } else {
            context as? ColorToolsHost
                ?: throw ClassCastException("$context must implement ${ColorToolsHost::class.java.name}")
        }.colorToolsStateListener

    override fun onResetColorsClicked() {
        if (parentFragment != null) {
            parentFragment as? ColorToolsHost
                ?: throw ClassCastException("$parentFragment must implement ${ColorToolsHost::class.java.name}")
        } else {
            context as? ColorToolsHost
                ?: throw ClassCastException("$context must implement ${ColorToolsHost::class.java.name}")
        }.onResetColorsClicked()
    }

    companion object {
        @JvmStatic
        fun newInstance(repository: ColorToolsModel, fullscreen: Boolean = true) = ColorToolsBottomSheetFragment().apply {
            val bundle = Bundle()
            bundle.putParcelable("EXTRA_TOOLS_MODEL", repository)
            bundle.putBoolean(EXTRA_FULLSCREEN_MODE, fullscreen)
            arguments = bundle
        }

        private const val EXTRA_FULLSCREEN_MODE = "EXTRA_FULLSCREEN_MODE"
    }
}
