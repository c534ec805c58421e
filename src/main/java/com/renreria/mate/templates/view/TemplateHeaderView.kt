/*
 * A non-clickable header view that inflates its own layout into itself. It toggles the visibility
 * of its empty-custom-templates message through the shared show and gone view extensions.
 */
package com.renreria.mate.templates.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.renreria.mate.templates.R
import com.renreria.mate.uicommon.view.extensions.gone
import com.renreria.mate.uicommon.view.extensions.show

class TemplateHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.header_template, this)
        isClickable = false
    }

    fun showEmptyTemplatesView() {
        findViewById<TextView>(R.id.emptyCustomTemplates).show()
    }

    fun hideEmptyTemplatesView() {
        findViewById<TextView>(R.id.emptyCustomTemplates).gone()
    }
}
