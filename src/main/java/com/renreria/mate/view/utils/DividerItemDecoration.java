/*
 * Draws a horizontal divider from a drawable resource under each visible RecyclerView item.
 * getItemOffsets reserves a gap below every item equal to the drawable's intrinsic height, and
 * onDraw paints the drawable into that gap, so both must use the same height for the divider to
 * fill it exactly.
 */
package com.renreria.mate.view.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable dividerDrawable;

    public DividerItemDecoration(final Context context, final int drawableRes) {
        dividerDrawable = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        outRect.bottom = dividerDrawable.getIntrinsicHeight();
    }

    @Override
    public void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        // Spans the list width inside its horizontal padding; e.g. width 1080 with 16 padding on
        // each side gives x 16 to 1064.
        final int dividerLeft = parent.getPaddingLeft();
        final int dividerRight = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starts past the bottom margin because the reserved offset lies beyond it; e.g. child
            // bottom 200, margin 8, height 2 paints y 208 to 210.
            final int dividerTop = child.getBottom() + params.bottomMargin;
            final int dividerBottom = dividerTop + dividerDrawable.getIntrinsicHeight();

            dividerDrawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            dividerDrawable.draw(canvas);
        }
    }
}
