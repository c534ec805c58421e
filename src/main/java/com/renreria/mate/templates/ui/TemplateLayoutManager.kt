/*
 * A GridLayoutManager that installs the caller's SpanSizeLookup at construction, so callers need
 * not assign it separately.
 */
package com.renreria.mate.templates.ui

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

internal class TemplateLayoutManager(
    context: Context,
    spanCount: Int,
    spanLookup: GridLayoutManager.SpanSizeLookup
) : GridLayoutManager(
    context,
    spanCount
) {

    init {
        spanSizeLookup = spanLookup
    }
}
