/*
 * Shows a paged palette of colors in a ColorPager and reports the user's actions to a
 * PaletteListener. onAttach picks the listener from the parent fragment, or else from the hosting
 * context. onViewCreated reads the arguments packed by newInstance into paletteColors and
 * selectedColor, then restores the page and selection and attaches the pager listeners. Those
 * listeners share and change both fields: selecting a slot updates selectedColor, and
 * long-pressing a slot writes selectedColor into paletteColors.
 */
package com.renreria.uicomponents.colors.palette

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.ColorChangedListener
import com.renreria.uicomponents.colors.model.HsvColor
import java.util.Arrays

private const val SELECTED_COLOR_EXTRA = "SELECTED_COLOR_EXTRA"

private const val CUSTOM_COLORS_EXTRA = "CUSTOM_COLORS_EXTRA"

private const val CURRENT_PAGE_EXTRA = "CURRENT_PAGE_EXTRA"

private const val SELECTED_POSITION_EXTRA = "SELECTED_POSITION_EXTRA"

class ColorPaletteFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so the safe calls below do nothing while the
     * fragment is detached.
     */
    private var parentCallback: PaletteListener? = null
    /**
     * A null entry is an empty slot: selecting it opens the picker instead of changing the color.
     */
    private lateinit var paletteColors: Array<HsvColor?>
    /**
     * Holds the last color taken from a filled slot; a long press copies it into the pressed slot.
     */
    private lateinit var selectedColor: HsvColor

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_custom_pallete, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val currentPage = arguments?.getInt(CURRENT_PAGE_EXTRA) ?: 0
        // The bundle hands back a Parcelable[], so it is copied into a typed array
        paletteColors = arguments?.getParcelableArray(CUSTOM_COLORS_EXTRA)?.let {
            Arrays.copyOf(it, it.size, Array<HsvColor?>::class.java)
        } ?: throw IllegalStateException("Creation of fragment should be made from newInstance method, not from default constructor !")
        // A missing argument throws here, so the fragment only works when built through
        // newInstance.
        selectedColor = arguments?.getParcelable<HsvColor>(SELECTED_COLOR_EXTRA) ?: throw IllegalStateException("Creation of fragment should be made from newInstance method, not from default constructor !")
        val selectedPosition = arguments?.getInt(SELECTED_POSITION_EXTRA) ?: -1

        // The colors are loaded first, then the saved page and selected position are applied to
        // them.
        val pager = requireView().findViewById<ColorPager>(R.id.colorsMenuPager)
        pager.setColors(paletteColors)
        pager.setCurrentItem(currentPage)
        pager.setSelection(selectedPosition)
        initPagerListeners()
    }

    private fun initPagerListeners() {
        // Emptiness is reported before anything else. Example: with palette [red, null], selecting
        // 0 reports (0, false) and then onColorChanged(red), while selecting 1 reports (1, true)
        // and then onShowPicker.
        requireView().findViewById<ColorPager>(R.id.colorsMenuPager).onItemSelectedListener = { _, _, position ->
            parentCallback?.onPaletteSelectionChanged(position, paletteColors[position] == null)
            if (paletteColors[position] != null) {
                selectedColor = paletteColors[position]!!
                parentCallback?.onColorChanged(selectedColor)
            } else {
                parentCallback?.onShowPicker()
            }
        }

        // A click asks for the picker whatever the slot holds.
        requireView().findViewById<ColorPager>(R.id.colorsMenuPager).onItemClickListener = { _, _ ->
            parentCallback?.onShowPicker()
        }

        // A long press fills the slot with selectedColor, selects it, gives the array to the
        // adapter and refreshes it. selectedColor is non-null, so the emptiness reported
        // afterwards is always false.
        requireView().findViewById<ColorPager>(R.id.colorsMenuPager).onItemLongClickListener = { _, rawItemPosition ->
            paletteColors[rawItemPosition] = selectedColor
            requireView().findViewById<ColorPager>(R.id.colorsMenuPager).setSelection(rawItemPosition)
            requireView().findViewById<ColorPager>(R.id.colorsMenuPager).adapter?.colors = paletteColors
            requireView().findViewById<ColorPager>(R.id.colorsMenuPager).adapter?.notifyDataSetChanged()
            parentCallback?.onPaletteSelectionChanged(rawItemPosition, paletteColors[rawItemPosition] == null)
            parentCallback?.onCustomPaletteColorChanged(rawItemPosition, selectedColor)
        }
        // Page turns are passed on as they happen.
        requireView().findViewById<ColorPager>(R.id.colorsMenuPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                parentCallback?.onPalettePageChanged(position)
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment comes first. Whichever host is chosen must implement
        // PaletteListener, or the cast error is rethrown with that host's name.
        parentCallback = if (parentFragment != null) {
            try {
                parentFragment as PaletteListener
            } catch (e: ClassCastException) {
                throw ClassCastException("$parentFragment must implement ${PaletteListener::class.java.name}")
            }
        } else {
            try {
                this.context as PaletteListener
            } catch (e: ClassCastException) {
                throw ClassCastException("${this.context} must implement ${PaletteListener::class.java.name}")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        parentCallback = null
    }

    /**
     * onColorChanged comes from ColorChangedListener, so selecting a filled slot reaches the host
     * through that inherited method.
     */
    interface PaletteListener : ColorChangedListener {
        fun onPaletteSelectionChanged(position: Int, colorEmpty: Boolean)
        fun onShowPicker()
        fun onCustomPaletteColorChanged(position: Int, color: HsvColor)
        fun onPalettePageChanged(page: Int)
    }

    companion object {
        /**
         * The list is turned into an array so it can be stored as a Parcelable array;
         * onViewCreated reads these same keys back.
         */
        fun newInstance(currentColor: HsvColor, currentPage: Int, paletteColors: List<HsvColor?>, selectedIndex: Int): ColorPaletteFragment = ColorPaletteFragment().also {
            val args = Bundle()
            args.putParcelable(SELECTED_COLOR_EXTRA, currentColor)
            args.putInt(SELECTED_POSITION_EXTRA, selectedIndex)
            args.putInt(CURRENT_PAGE_EXTRA, currentPage)
            args.putParcelableArray(CUSTOM_COLORS_EXTRA, paletteColors.toTypedArray())
            it.arguments = args
        }
    }
}
