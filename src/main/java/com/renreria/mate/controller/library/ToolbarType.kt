/*
 * Toolbar modes; the notes controller publishes SELECTION, MAIN or GROUP.
 */
package com.renreria.mate.controller.library

enum class ToolbarType {

    MAIN,

    SELECTION,

    TAG,

    GROUP
}
