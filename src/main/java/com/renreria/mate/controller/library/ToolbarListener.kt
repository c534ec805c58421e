/*
 * Callbacks for popping the back stack and for showing or hiding the tab layout.
 */
package com.renreria.mate.controller.library

interface ToolbarListener {
    fun popBackStack()

    fun hideTabLayout()

    fun showTabLayout()
}
