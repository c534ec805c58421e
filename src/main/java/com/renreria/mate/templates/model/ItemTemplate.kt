/*
 * Models one list entry: a header, or an item carrying a template.
 */
package com.renreria.mate.templates.model

data class ItemTemplate(
    val template: Template? = null,
    val header: Header? = null,
    val type: Type = Type.HEADER
) {
    enum class Type {
        HEADER,
        ITEM
    }
}
