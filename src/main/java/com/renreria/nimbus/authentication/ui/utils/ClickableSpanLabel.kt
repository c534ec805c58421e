/*
 * Holds a label string together with a no-argument action to run for it.
 */
package com.renreria.nimbus.authentication.ui.utils

class ClickableSpanLabel(val label: String, val action: () -> Unit)
