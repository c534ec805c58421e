package com.renreria.mate.templates.model

import androidx.annotation.StringRes
import com.renreria.mate.templates.R

/**
 * A section title row of the template list; hasChildren tells whether the section has templates.
 */
data class Header(val type: Type, val hasChildren: Boolean) {
    enum class Type(@StringRes val titleResId: Int) {
        BASIC(R.string.template_header_basic),
        CUSTOM(R.string.template_header_custom)
    }
}
