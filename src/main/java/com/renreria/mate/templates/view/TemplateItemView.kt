/*
 * A template tile with overlay tints for three states: default or current, multi-select, and
 * disabled. Default and current share one tint view and its label and both drive View.isSelected,
 * so they differ only in label text. Multi-select is tracked separately in isMultiSelected.
 * Enabling or disabling swaps the title color and the click and enabled flags without touching
 * either selection state.
 */
package com.renreria.mate.templates.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.renreria.mate.templates.R
import com.renreria.mate.uicommon.view.extensions.gone
import com.renreria.mate.uicommon.view.extensions.show

class TemplateItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Kept apart from View.isSelected, which the default and current states use, so a tile can be
     * multi-selected and default at once.
     */
    var isMultiSelected: Boolean = false

    init {
        inflate(context, R.layout.item_template, this)
    }

    fun selectDefault() {
        // The label lives inside the shared tint, so calling selectDefault after selectCurrent
        // replaces "current" with "default".
        findViewById<View>(R.id.templateDefaultTint).findViewById<TextView>(R.id.defaultTv)
                .text = context.getString(R.string.template_item_default)
        findViewById<View>(R.id.templateDefaultTint).show()
        isSelected = true
    }

    fun deselectDefault() {
        findViewById<View>(R.id.templateDefaultTint).gone()
        isSelected = false
    }

    fun selectMulti() {
        findViewById<View>(R.id.templateMultiSelectTint).show()
        isMultiSelected = true
    }

    fun deselectMulti() {
        findViewById<View>(R.id.templateMultiSelectTint).gone()
        isMultiSelected = false
    }

    fun selectCurrent() {
        findViewById<View>(R.id.templateDefaultTint).findViewById<TextView>(R.id.defaultTv)
                .text = context.getString(R.string.template_item_current)
        findViewById<View>(R.id.templateDefaultTint).show()
        isSelected = true
    }

    /**
     * This does the same as deselectDefault: it hides the shared tint and clears isSelected,
     * whichever label was showing.
     */
    fun deselectCurrent() {
        findViewById<View>(R.id.templateDefaultTint).gone()
        isSelected = false
    }

    fun disableSelection() {
        findViewById<View>(R.id.templateDisabledTint).show()
        findViewById<TextView>(R.id.templateTitle).setTextColor(
                ContextCompat.getColor(context, R.color.bravetecDisabledTitleColor))
        isClickable = false
        isEnabled = false
    }

    fun enableSelection() {
        findViewById<View>(R.id.templateDisabledTint).gone()
        findViewById<TextView>(R.id.templateTitle).setTextColor(
                ContextCompat.getColor(context, R.color.bravetecPrimary))
        isClickable = true
        isEnabled = true
    }
}
