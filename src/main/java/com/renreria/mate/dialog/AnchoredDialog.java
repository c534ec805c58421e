/*
 * Shows a dialog whose window is placed beside an anchor rectangle, taken from a view's global
 * visible rect or from a single point, inside a visible part of the screen. The constructor reads
 * the theme into fields (orientation, paddings, background drawable, tint, gravity) before
 * anything is shown. Every show variant ends in the private showInRect(Rect, Rect), which sets
 * displayRect and then calls adjustPosition to measure the decor view, size the window, pick a
 * side and gravity and place the QuickActionDrawable indicator before Dialog.show runs. The
 * setContentView overrides record contentView, which adjustPosition needs; without it the window
 * uses the theme gravity with no offset.
 */
package com.renreria.mate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.renreria.mate.R;
import com.renreria.mate.graphics.QuickActionDrawable;
import com.renreria.mate.graphics.QuickActionDrawable.Orientation;

/**
 * Render a Dialog in a Rect of the window that anchor the Dialog
 */
public class AnchoredDialog extends Dialog {
    private static final String TAG = "AnchoredDialog";
    private static final boolean DEBUG = false;

    // Orientation
    public static final int WINDOW_ORIENTATION_VERTICAL = 0;
    public static final int WINDOW_ORIENTATION_HORIZONTAL = 1;
    public static final int WINDOW_ORIENTATION_AUTO = 2;
    public static final int WINDOW_ORIENTATION_GRAVITY = 3;

    // Drawables
    public static final int WINDOW_DRAWABLE_NONE = 0;
    public static final int WINDOW_DRAWABLE_PLAIN = 1;
    public static final int WINDOW_DRAWABLE_QUICK_ACTION = 2;

    /**
     * One of the WINDOW_ORIENTATION_* values from the theme; decides whether the dialog goes
     * above/below the anchor, beside it, automatically, or by plain gravity.
     */
    private int orientation;
    private int gravity;
    /**
     * Gravity from the theme, kept because adjustPosition overwrites gravity when an anchor is
     * present and restores this value when there is none.
     */
    private int defaultGravity;
    /**
     * Gap in pixels between anchor and dialog; can become negative when overlapAnchor subtracts
     * the shadow inset and no padding was set.
     */
    private int anchorViewPadding;
    private int sidePadding;
    private View contentView;
    private boolean overlapAnchor;

    // Dialog configuration
    private TypedValue minWidthMajor = new TypedValue();
    private TypedValue minWidthMinor = new TypedValue();
    /**
     * Anchor bounds in screen coordinates; null means no anchor, which sends adjustPosition to the
     * default-gravity path unless orientation is WINDOW_ORIENTATION_GRAVITY.
     */
    private Rect anchorRect;
    private Rect screenSize = new Rect();
    /**
     * The screen area the dialog must fit in: the screen clipped to the caller's rect, or the
     * whole screen.
     */
    private Rect displayRect = new Rect();
    private QuickActionDrawable quickActionDrawable;
    private ColorFilter tint;

    public AnchoredDialog(Context context, int theme) {
        super(context, theme);

        initFromTheme();

        // Layout-no-limits lets params.x/y, computed from screen coordinates, move the window
        // without the system clamping it to the usual decor area.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Every attribute below only overrides the defaults when the theme resolves it; the one
     * TypedValue is reused, so each resolveAttribute overwrites the previous result.
     */
    private void initFromTheme() {
        // Default Window configuration
        orientation = WINDOW_ORIENTATION_VERTICAL;
        gravity = Gravity.CENTER;

        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(android.R.attr.windowMinWidthMajor, minWidthMajor, true);
        theme.resolveAttribute(android.R.attr.windowMinWidthMinor, minWidthMinor, true);

        // Check if we need a custom draw
        int windowDrawable = WINDOW_DRAWABLE_NONE;
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(R.attr.windowDrawable, value, true)) {
            windowDrawable = value.data;
        }

        // Any non-NONE value creates the drawable; PLAIN (1) gives a background without the anchor
        // indicator, QUICK_ACTION (2) shows the indicator.
        if (windowDrawable != WINDOW_DRAWABLE_NONE) {
            quickActionDrawable = new QuickActionDrawable(getContext());
            quickActionDrawable.setIndicatorVisible((windowDrawable == WINDOW_DRAWABLE_QUICK_ACTION));
        }

        // Custom padding from anchor view
        if (theme.resolveAttribute(R.attr.windowAnchorPadding, value, true)) {
            // A positive resourceId means the attribute points at a dimen resource; otherwise the
            // inline dimension is converted with the display metrics.
            if (value.resourceId > 0) {
                anchorViewPadding = getContext().getResources().getDimensionPixelOffset(value.resourceId);
            } else {
                anchorViewPadding = (int) value.getDimension(getContext().getResources().getDisplayMetrics());
            }
        }

        // Window orientation
        if (theme.resolveAttribute(R.attr.windowOrientation, value, true)) {
            orientation = value.data;
        }

        // Custom padding from the sides of the screen
        if (theme.resolveAttribute(R.attr.windowSidePadding, value, true)) {
            if (value.resourceId > 0) {
                sidePadding = getContext().getResources().getDimensionPixelOffset(value.resourceId);
            } else {
                sidePadding = (int) value.getDimension(getContext().getResources().getDisplayMetrics());
            }

            if (quickActionDrawable != null) {
                // The drawable's shadow inset counts toward the side padding, e.g. a 16px padding
                // with a 4px inset leaves 12px.
                sidePadding -= quickActionDrawable.getShadowInset();
            }
        }

        // Overlap anchor view
        if (theme.resolveAttribute(R.attr.windowOverlapAnchor, value, false)) {
            // Read without resolving references, so data holds the boolean directly; any non-zero
            // value means true. This must run after windowAnchorPadding is read so the inset is
            // subtracted from the final padding.
            overlapAnchor = (value.data != 0);

            if (overlapAnchor && quickActionDrawable != null) {
                anchorViewPadding -= quickActionDrawable.getShadowInset();
            }
        }

        if (theme.resolveAttribute(R.attr.windowBackgroundTint, value, true)) {
            int tintColor;

            if (value.resourceId > 0) {
                tintColor = getContext().getResources().getColor(value.resourceId);
            } else {
                tintColor = value.data;
            }

            // SRC_ATOP colors only the pixels the background already draws, keeping its shape and
            // alpha; the filter is applied in adjustPosition.
            tint = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Gravity
        if ((orientation == WINDOW_ORIENTATION_GRAVITY) && theme.resolveAttribute(android.R.attr.layout_gravity, value, false)) {
            gravity = value.data;
        }
        defaultGravity = gravity;

    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The decor view is passed as parent only to build proper layout params; attaching is left
        // to super.setContentView.
        contentView = inflater.inflate(layoutResID, (ViewGroup) getWindow().getDecorView(), false);
        super.setContentView(contentView);
    }

    @Override
    public void setContentView(View view) {
        // The assignment inside the call keeps contentView in step with what the window shows.
        super.setContentView(contentView = view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(contentView = view, params);
    }

    @Override
    public void show() {
        // No anchor, so the window is placed by defaultGravity alone.
        show(null);
    }

    public void show(View anchorView) {
        showInRect(anchorView, null);
    }

    public void showInRect(View anchorView, Rect rect) {
        if (anchorView != null) {
            anchorRect = new Rect();
            // The visible part of the anchor in screen coordinates; a partly scrolled-off view
            // gives a smaller rect.
            anchorView.getGlobalVisibleRect(anchorRect);
        } else {
            anchorRect = null;
        }

        showInRect(anchorRect, rect);
    }

    /**
     * Runs on every show, so a rotated or resized screen is picked up each time.
     */
    private void showInRect(Rect anchorView, Rect rect) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRectSize(screenSize);

        anchorRect = anchorView;

        // Calculate the visible part of the screen
        if (rect == null || !displayRect.setIntersect(screenSize, rect)) {
            displayRect.set(screenSize);
        }

        // The layout params must be set before super.show so the window appears at its final
        // place.
        adjustPosition();

        // Force full software rendering for the window on the dialog view
        View dialogView = getWindow().getDecorView();
        if (dialogView != null) {
            dialogView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        super.show();
    }

    public void show(int x, int y) {
        showInRect(x, y, null);
    }

    public void showInRect(int x, int y, Rect rect) {
        // A point becomes a zero-size anchor, so its center is the point itself.
        showInRect(new Rect(x, y, x, y), rect);
    }

    /**
     * Measures the dialog, fixes its size, then chooses offsets and gravity; with a RIGHT or
     * BOTTOM gravity, params.x/y count from the right or bottom edge instead of the left or top.
     */
    private void adjustPosition() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        View decor = window.getDecorView();
        //if we don't have anchor view or content view set use default values
        if (decor == null || contentView == null || (anchorRect == null && orientation != WINDOW_ORIENTATION_GRAVITY)) {
            gravity = defaultGravity;
            params.gravity = gravity;
            params.x = 0;
            params.y = 0;
            window.setAttributes(params);
            return;
        }

        int x = sidePadding; // default x
        int y = sidePadding; // default y

        if (quickActionDrawable != null) {
            // Update QuickAction background with anchor rect
            getWindow().setBackgroundDrawable(quickActionDrawable);
        }

        // AT_MOST keeps the dialog inside the display area minus padding on both sides, e.g. a
        // 1080px width with 24px padding allows at most 1032px.
        decor.measure(View.MeasureSpec.makeMeasureSpec(displayRect.width() - sidePadding * 2, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(displayRect.height() - sidePadding * 2, View.MeasureSpec.AT_MOST));
        int width = decor.getMeasuredWidth();
        int height = decor.getMeasuredHeight();

        Orientation indicatorOrientation = Orientation.TOP;

        // Adjust Dialog size
        int dialogWidth = params.width;
        int dialogHeight = params.height;

        int indicatorPosition = 0;

        // WRAP_CONTENT takes the measured width, an explicit width is raised to at least the
        // measured width, and both are raised to the theme minimum; MATCH_PARENT stays as it is.
        // Height gets no theme minimum.
        if (dialogWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            dialogWidth = adjustWidth(width);
            params.width = dialogWidth;
        } else if (dialogWidth != ViewGroup.LayoutParams.MATCH_PARENT) {
            dialogWidth = adjustWidth(Math.max(dialogWidth, width));
            params.width = dialogWidth;
        }

        if (dialogHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            dialogHeight = height;
            params.height = dialogHeight;
        } else if (dialogHeight != ViewGroup.LayoutParams.MATCH_PARENT) {
            dialogHeight = Math.max(dialogHeight, height);
            params.height = dialogHeight;
        }

        // Don't adjust size if we have enough from the content view
        if (dialogWidth > width) {
            contentView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            width = contentView.getMeasuredWidth();
        } else {
            width = contentView.getMeasuredWidth();
        }

        if (dialogHeight > height) {
            contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            height = contentView.getMeasuredHeight();
        } else {
            height = contentView.getMeasuredHeight();
        }

        if (anchorRect != null) {
            // Reset gravity
            gravity = 0;

            if (alignHorizontalToAnchor(dialogWidth, dialogHeight)) {
                // Reverse width and height for auto orientation
                if (orientation == WINDOW_ORIENTATION_AUTO) {
                    params.height = dialogWidth;
                    params.width = dialogHeight;
                }

                // Tries the right of the anchor first, with the indicator on the dialog's left
                // edge.
                x = anchorRect.right + anchorViewPadding;
                indicatorOrientation = Orientation.LEFT;

                if ((x + dialogWidth) > displayRect.right) {
                    // With RIGHT gravity x is the distance from the right edge: display right
                    // 1080, anchor left 900, padding 10 gives x = 190, so the dialog ends at 890,
                    // left of the anchor. The second term keeps at least sidePadding between the
                    // dialog and the display area's right edge.
                    x = Math.max(displayRect.right - (anchorRect.left - anchorViewPadding), screenSize.right - displayRect.right + sidePadding);

                    if (x > (displayRect.width() - dialogWidth)) {
                        x = displayRect.width() - dialogWidth;
                    }
                    gravity |= Gravity.RIGHT;
                    indicatorOrientation = Orientation.RIGHT;
                } else {
                    gravity |= Gravity.LEFT;
                }

                // The dialog is centered on the anchor, e.g. anchor centerY 500 and height 300
                // give y = 350 and the indicator at 150.
                indicatorPosition = dialogHeight / 2;
                y = anchorRect.centerY() - dialogHeight / 2;
                if ((y + dialogHeight) > displayRect.bottom) {
                    y = screenSize.bottom - displayRect.bottom + sidePadding;
                    // With BOTTOM gravity the dialog's bottom sits sidePadding above the display
                    // bottom; bottom 1920, padding 24, height 300, anchor centerY 1800 put the top
                    // at 1596, so the indicator is at 300 - 120 + 24 = 204.
                    indicatorPosition = dialogHeight - (displayRect.bottom - anchorRect.centerY()) + sidePadding;
                    gravity |= Gravity.BOTTOM;
                } else {
                    gravity |= Gravity.TOP;

                    if (y < displayRect.top) {
                        y = displayRect.top + sidePadding;
                        indicatorPosition = anchorRect.centerY() - y;
                    }
                }
            } else {
                // Above/below placement: centered horizontally on the anchor with LEFT|TOP gravity
                // unless it runs off the right side.
                x = anchorRect.centerX() - dialogWidth / 2;
                gravity = Gravity.LEFT | Gravity.TOP;

                if ((x + dialogWidth) > displayRect.right) {
                    x = screenSize.right - displayRect.right + sidePadding;
                    // Screen width 1080, padding 24, width 400, anchor centerX 1000 put the dialog
                    // at 656..1056, so the indicator is at 400 - 80 + 24 = 344.
                    indicatorPosition = dialogWidth - (screenSize.width() - anchorRect.centerX()) + sidePadding;
                    gravity = Gravity.RIGHT | Gravity.TOP;
                } else if (x < displayRect.left) {
                    x = displayRect.left + sidePadding;
                    indicatorPosition = anchorRect.centerX() - x;
                } else {
                    indicatorPosition = dialogWidth / 2;
                }

                // Overlapping: the dialog's bottom lines up with the anchor's bottom (plus shadow)
                // so it covers the anchor; if that starts above the display area, its top lines up
                // with the anchor's top instead. The indicator stays on TOP.
                if (overlapAnchor) {
                    int shadowInset = (quickActionDrawable != null) ? quickActionDrawable.getShadowInset() : 0;

                    y = anchorRect.bottom + shadowInset - dialogHeight;
                    if (y < displayRect.top) {
                        y = anchorRect.top - shadowInset;
                    }
                } else {

                    // Otherwise the dialog goes above the anchor with the indicator on its bottom
                    // edge, and moves below the anchor when there is no room above.
                    indicatorOrientation = Orientation.BOTTOM;
                    y = anchorRect.top - anchorViewPadding - dialogHeight;
                    if (y < displayRect.top) {
                        y = anchorRect.bottom + anchorViewPadding;
                        indicatorOrientation = Orientation.TOP;
                    }
                }
            }
        }

        params.x = x;
        params.y = y;
        params.gravity = gravity;
        if (quickActionDrawable != null) {
            // Update anchor indicator
            quickActionDrawable.setAnchorIndicatorRelativePosition(indicatorPosition, indicatorOrientation, Orientation.BOTTOM);
            getWindow().setBackgroundDrawable(null);
            getWindow().setBackgroundDrawable(quickActionDrawable);
        }

        if (tint != null) {
            // The tint goes on whatever background the decor view now has, which is the
            // QuickActionDrawable when one exists.
            getWindow().getDecorView().getBackground().setColorFilter(tint);
        }

        window.setAttributes(params);
    }

    /**
     * Only called with a non-null anchorRect; gravity mode falls through to the automatic rules as
     * well.
     */
    private boolean alignHorizontalToAnchor(int dialogWidth, int dialogHeight) {
        if (orientation == WINDOW_ORIENTATION_VERTICAL) {
            return false;

        } else if (orientation == WINDOW_ORIENTATION_HORIZONTAL) {
            return true;
        }

        // Automatic orientation - try to fit half the dialog on either side of the anchor view
        int windowAreaLeft = dialogWidth / 2 + anchorViewPadding;

        // if the dialog fits on neither side of the anchor view, place it above/below
        if (((anchorRect.left - dialogWidth) < displayRect.left) && ((anchorRect.right + dialogWidth + anchorViewPadding) > displayRect.right)) {
            return false;
        }

        // place the dialog beside the anchor if half of it does not fit on the left or right side of the visible display rect
        return ((anchorRect.left - windowAreaLeft) < displayRect.left) || ((anchorRect.right + windowAreaLeft) > displayRect.right);

    }

    /**
     * Raises a width to the theme's minimum dialog width: the minor value when portrait, major
     * when landscape.
     */
    private int adjustWidth(int dialogWidth) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int minWidth = 0;
        boolean isPortrait = displayMetrics.widthPixels < displayMetrics.heightPixels;

        TypedValue widthValue = isPortrait ? minWidthMinor : minWidthMajor;
        // Type 0 is TYPE_NULL, an attribute the theme did not resolve, so no minimum applies.
        if (widthValue.type != 0) {
            if (widthValue.type == TypedValue.TYPE_DIMENSION) {
                minWidth = (int) widthValue.getDimension(displayMetrics);
            } else if (widthValue.type == TypedValue.TYPE_FRACTION) {
                // A fraction is taken of the screen width, e.g. 65% of 1080 gives 702, so a 500px
                // dialog becomes 702px.
                minWidth = (int) widthValue.getFraction(displayMetrics.widthPixels, displayMetrics.widthPixels);
            }
        }

        return Math.max(dialogWidth, minWidth);
    }
}
