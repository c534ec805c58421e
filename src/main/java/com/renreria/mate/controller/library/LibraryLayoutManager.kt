package com.renreria.mate.controller.library

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * The grid of the library, group and add-to-group screens.
 */
class LibraryLayoutManager(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) :
    GridLayoutManager(context, spanCount, orientation, reverseLayout)
