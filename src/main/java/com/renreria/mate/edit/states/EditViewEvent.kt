/*
 * Two-value signal telling a view to show or hide its loading indicator.
 */
package com.renreria.mate.edit.states

enum class EditViewEvent{
    SHOW_LOADING_INDICATOR,
    HIDE_LOADING_INDICATOR
}
