/*
 * A linear layout that measures its height from the width constraint.
 */
package com.renreria.mate.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class GroupItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing the width spec for both axes turns an exact 120px width into an exact 120px
        // height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
