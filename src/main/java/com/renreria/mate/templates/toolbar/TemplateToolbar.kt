/*
 * Drives a toolbar built from three alternative menu views, showing one at a time according to the
 * selection state and forwarding button clicks to one listener per menu. Assigning state fires an
 * observable delegate that hides the other two menus and shows the matching one. Entering
 * multi-select also sets the delete button from the current selectedTemplates value. Buttons are
 * looked up lazily and wired once at construction. The enable methods act only when the toolbar is
 * already in the matching state, so callers must set state first.
 */
package com.renreria.mate.templates.toolbar

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LiveData
import com.renreria.mate.templates.R
import com.renreria.mate.templates.model.Template
import com.renreria.mate.templates.viewmodel.TemplateViewModel.SelectionState
import com.renreria.mate.uicommon.view.extensions.gone
import com.renreria.mate.uicommon.view.extensions.show
import kotlin.properties.Delegates

/**
 * selectedTemplates is only read for its current value, never observed, so later selection changes
 * must reach enableDeleteButton separately.
 */
internal class TemplateToolbar(private val defaultTemplateMenu: View,
                               private val multiSelectTemplateMenu: View,
                               private val changeTemplateMenu: View,
                               private val defaultToolbarListener: DefaultToolbarClickListener,
                               private val multiSelectToolbarListener: MultiSelectToolbarClickListener,
                               private val changeTemplateToolbarListener: ChangeTemplateToolbarClickListener,
                               private val selectedTemplates: LiveData<out List<Template>>) {

    interface DefaultToolbarClickListener {
        fun onBackClicked()

        fun onInfoClicked()

        fun onMultiSelectClicked()
    }

    interface MultiSelectToolbarClickListener {
        fun onCancelClicked()

        fun onDeleteClicked()
    }

    interface ChangeTemplateToolbarClickListener {
        fun onCancelClicked()

        fun onAcceptClicked()
    }

    private val btnBack: ImageView by lazy {
        defaultTemplateMenu.findViewById<ImageView>(R.id.btnBack)
    }

    private val btnInfo: ImageView by lazy {
        defaultTemplateMenu.findViewById<ImageView>(R.id.btnInfo)
    }

    private val btnSelect: ImageView by lazy {
        defaultTemplateMenu.findViewById<ImageView>(R.id.btnMultiSelect)
    }

    private val btnCancelSelection: ImageView by lazy {
        multiSelectTemplateMenu.findViewById<ImageView>(R.id.btnCancelSelection)
    }

    private val btnDeleteSelection: ImageView by lazy {
        multiSelectTemplateMenu.findViewById<ImageView>(R.id.btnDeleteSelection)
    }

    private val btnCancelChange: ImageView by lazy {
        changeTemplateMenu.findViewById<ImageView>(R.id.btnCancelChange)
    }

    private val btnAcceptChange: ImageView by lazy {
        changeTemplateMenu.findViewById<ImageView>(R.id.btnAcceptChange)
    }

    /**
     * The observer runs on every assignment, even of the same state, but not for the initial
     * DEFAULT, so construction leaves menu visibility as the views already have it.
     */
    var state: SelectionState by Delegates.observable(SelectionState.DEFAULT) { _, _, next ->
        switchMenuState(next)
    }

    /**
     * Runs after the lazy button properties above are set up; wiring the clicks resolves each view
     * once.
     */
    init {
        setupToolbar()
    }

    /**
     * Enables or disables the Multi Select button while the toolbar is in the default state.
     */
    fun enableMultiSelectButton(enable: Boolean) {
        // Calls in other states are ignored, not deferred, so the button keeps its last flag when
        // DEFAULT returns.
        if (SelectionState.DEFAULT == state) {
            btnSelect.isEnabled = enable
        }
    }

    /**
     * Enables or disables the delete button while the toolbar is in the multi-select state.
     */
    fun enableDeleteButton(enable: Boolean) {
        if (SelectionState.MULTI_SELECT == state) {
            btnDeleteSelection.isEnabled = enable
        }
    }

    /**
     * This only ever enables, and nothing in this class disables the accept button again.
     */
    fun enableChangeAcceptButton() {
        if (SelectionState.CHANGE_TEMPLATE == state) {
            btnAcceptChange.isEnabled = true
        }
    }

    private fun setupToolbar() {
        setupDefaultMenuClicks()
        setupMultiSelectMenuClicks()
        setupChangeTemplateMenuClicks()
    }

    private fun setupChangeTemplateMenuClicks() {
        btnAcceptChange.setOnClickListener {
            changeTemplateToolbarListener.onAcceptClicked()
        }
        btnCancelChange.setOnClickListener {
            changeTemplateToolbarListener.onCancelClicked()
        }
    }

    private fun setupDefaultMenuClicks() {
        btnBack.setOnClickListener {
            defaultToolbarListener.onBackClicked()
        }
        btnInfo.setOnClickListener {
            defaultToolbarListener.onInfoClicked()
        }
        btnSelect.setOnClickListener {
            defaultToolbarListener.onMultiSelectClicked()
        }
    }

    private fun setupMultiSelectMenuClicks() {
        btnCancelSelection.setOnClickListener {
            multiSelectToolbarListener.onCancelClicked()
        }
        btnDeleteSelection.setOnClickListener {
            multiSelectToolbarListener.onDeleteClicked()
        }
    }

    /**
     * Each branch hides the other two menus before showing its own, leaving one menu visible.
     */
    private fun switchMenuState(state: SelectionState) {
        when (state) {
            SelectionState.DEFAULT -> showDefaultSelectionState()
            SelectionState.MULTI_SELECT -> showMultiSelectState()
            SelectionState.CHANGE_TEMPLATE -> showTemplateChangeState()
        }
    }

    private fun showDefaultSelectionState() {
        multiSelectTemplateMenu.gone()
        changeTemplateMenu.gone()
        defaultTemplateMenu.show()
    }

    private fun showMultiSelectState() {
        defaultTemplateMenu.gone()
        changeTemplateMenu.gone()
        multiSelectTemplateMenu.show()
        // A null or empty selection disables delete, and running this on every entry resets a flag
        // left over from an earlier multi-select session.
        btnDeleteSelection.isEnabled = selectedTemplates.value?.isNotEmpty() ?: false
    }

    private fun showTemplateChangeState() {
        defaultTemplateMenu.gone()
        multiSelectTemplateMenu.gone()
        changeTemplateMenu.show()
    }

    /**
     * Showing the default menu later does not bring the info button back, since state switches
     * only toggle whole menus.
     */
    fun hideInformation() {
        btnInfo.gone()
    }
}
