/*
 * Draws a white rounded rectangle with a drop shadow and, optionally, a triangular indicator that
 * sticks out of one side toward an anchor point. Whenever the bounds change, onBoundsChange
 * computes the shape rectangle and the indicator triangle, and draw only paints these cached
 * values. Both use the fixed sizes read from resources in the constructor. The indicator side and
 * the shadow side are set on their own, so the shadow can fall in a different direction from the
 * indicator. getPadding and getMinimumHeight reserve space for the shadow and indicator, so
 * content laid out with this background stays inside the shape.
 */
package com.renreria.mate.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.renreria.mate.R;

/**
 * Provides a round rect drawable which offers the option to display an anchor
 * indicator. The relative position between the anchor point and the shape is
 * defined by the anchor's side or top.
 *
 */
public class QuickActionDrawable extends Drawable {

    private static final boolean DEBUG = false;

    /**
     * Defines the orientation to be assigned to the quick action anchor or its
     * shadow. See {@link #setAnchorIndicatorRelativePosition} for further details
     */
    public enum Orientation {
        LEFT, TOP, BOTTOM, RIGHT
    }

    /**
     * Length of the indicator's base along the shape edge; indicatorHeight is how far its tip
     * sticks out from that edge.
     */
    private final int indicatorWidth;
    private final int indicatorHalfWidth;
    private final int indicatorHeight;
    private final float shapeCornerRadius;
    private final int shadowColor;
    private final float shadowRadius;
    private final float shadowOffsetX;
    private final float shadowOffsetY;

    /**
     * Read by draw, recalculateBounds, getPadding and getMinimumHeight; setting it does not
     * recompute the cached geometry, which happens on the next bounds change.
     */
    private boolean indicatorVisible;

    // reusable objects
    private Paint paint;
    /**
     * Its fill color is transparent, so painting the indicator with it leaves only the shadow
     * layer.
     */
    private Paint indicatorShadowPaint;
    private Path indicator;
    private Rect shapeBounds;
    private Point indicatorPoint1;
    private Point indicatorPoint2;
    private Point indicatorPoint3;

    // indicator properties
    private Orientation orientation = Orientation.TOP;
    private Orientation shadowOrientation = Orientation.BOTTOM;
    /**
     * Anchor center in the same coordinates as the bounds, along the x axis for TOP or BOTTOM and
     * the y axis for LEFT or RIGHT.
     */
    private int indicatorOffset;
    /**
     * Space kept free on every side so the blurred shadow is not clipped by the bounds.
     */
    private int shadowInset;

    public QuickActionDrawable(Context context) {
        Resources resources = context.getResources();
        this.indicatorWidth = resources.getDimensionPixelSize(R.dimen.quick_action_drawable_indicator_width);
        this.indicatorHalfWidth = this.indicatorWidth / 2;
        this.indicatorHeight = resources.getDimensionPixelSize(R.dimen.quick_action_drawable_indicator_height);
        this.shapeCornerRadius = resources.getDimension(R.dimen.quick_action_drawable_corner_radius);
        this.shadowColor = resources.getColor(R.color.quick_action_drawable_shadow);
        this.shadowRadius = resources.getDimension(R.dimen.quick_action_drawable_shadow_radius);
        this.shadowOffsetX = resources.getDimension(R.dimen.quick_action_drawable_shadow_offset_x);
        this.shadowOffsetY = resources.getDimension(R.dimen.quick_action_drawable_shadow_offset_y);

        // Rounds the shadow radius to the nearest pixel, e.g. 3.6 gives (int) 4.1 = 4.
        this.shadowInset = (int)(shadowRadius + 0.5f);

        initReusableObjects();
    }

    private void initReusableObjects() {
        indicator = new Path();
        shapeBounds = new Rect();
        indicatorPoint1 = new Point();
        indicatorPoint2 = new Point();
        indicatorPoint3 = new Point();

        paint = new android.graphics.Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        indicatorShadowPaint = new android.graphics.Paint();
        indicatorShadowPaint.setColor(Color.TRANSPARENT);
        indicatorShadowPaint.setStyle(Paint.Style.FILL);
        indicatorShadowPaint.setAntiAlias(true);
    }

    public void setAnchorIndicatorRelativePosition(int anchorCenterPosition, Orientation anchorIndicatorOrientation, Orientation shadowOrientation) {
        this.indicatorOffset = anchorCenterPosition;
        setAnchorOrientation(anchorIndicatorOrientation);
        this.shadowOrientation = shadowOrientation;
    }

    public void setAnchorOrientation(Orientation indicatorOrientation) {
        this.orientation = indicatorOrientation;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {

        // The base offset (x, y) applies to BOTTOM; each other side rotates it by a quarter turn.
        // With offsetX 2 and offsetY 4, BOTTOM gives (2, 4), LEFT (-4, 2), TOP (-2, -4) and RIGHT
        // (4, -2).
        switch (shadowOrientation) {
            case LEFT:
                paint.setShadowLayer(shadowRadius, -shadowOffsetY, shadowOffsetX, shadowColor);
                if (indicatorVisible) {
                    indicatorShadowPaint.setShadowLayer(shadowRadius, -shadowOffsetY, shadowOffsetX, shadowColor);
                }
                break;
            case TOP:
                paint.setShadowLayer(shadowRadius, -shadowOffsetX, -shadowOffsetY, shadowColor);
                if (indicatorVisible) {
                    indicatorShadowPaint.setShadowLayer(shadowRadius, -shadowOffsetX, -shadowOffsetY, shadowColor);
                }
                break;
            case RIGHT:
                paint.setShadowLayer(shadowRadius, shadowOffsetY, -shadowOffsetX, shadowColor);
                if (indicatorVisible) {
                    indicatorShadowPaint.setShadowLayer(shadowRadius, shadowOffsetY, -shadowOffsetX, shadowColor);
                }
                break;
            case BOTTOM:
                paint.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);
                if (indicatorVisible) {
                    indicatorShadowPaint.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);
                }
                break;
        }

        // Painting the indicator's shadow first lets the shape cover the part where the two meet.
        if (indicatorVisible) {
            // the indicator shadow is drawn beneath the shape
            canvas.drawPath(indicator, indicatorShadowPaint);
        }

        canvas.drawRoundRect(new RectF(shapeBounds), shapeCornerRadius, shapeCornerRadius, paint);

        // No shadow
        paint.setShadowLayer(0, 0, 0, 0);

        if (indicatorVisible) {
            canvas.drawPath(indicator, paint);
        }
    }

    /**
     * Shrinks the bounds by shadowInset on all sides, then cuts indicatorHeight from the indicator
     * side for the shape. The triangle's base lies on the shape edge, centered at the clamped
     * anchor position, and its tip reaches the inset outer edge.
     */
    private void recalculateBounds(Rect bounds) {
        if (indicatorVisible) {
            int left = bounds.left + shadowInset;
            int top = bounds.top + shadowInset;
            int right = bounds.right - shadowInset;
            int bottom = bounds.bottom - shadowInset;

            switch (orientation) {
                case LEFT:
                    shapeBounds.set(left + indicatorHeight, top, right, bottom);
                    int indicatorPosition = getIndicatorPosition(shapeBounds);
                    indicatorPoint1.set(left + indicatorHeight, bounds.top + indicatorPosition + indicatorHalfWidth);
                    indicatorPoint2.set(left, bounds.top + indicatorPosition);
                    indicatorPoint3.set(left + indicatorHeight, bounds.top + indicatorPosition - indicatorHalfWidth);
                    break;
                case TOP:
                    shapeBounds.set(left, top + indicatorHeight, right, bottom);
                    indicatorPosition = getIndicatorPosition(shapeBounds);
                    indicatorPoint1.set(bounds.left + indicatorPosition - indicatorHalfWidth, top + indicatorHeight);
                    indicatorPoint2.set(bounds.left + indicatorPosition, top);
                    indicatorPoint3.set(bounds.left + indicatorPosition + indicatorHalfWidth, top + indicatorHeight);
                    break;
                case RIGHT:
                    shapeBounds.set(left, top, right - indicatorHeight, bottom);
                    indicatorPosition = getIndicatorPosition(shapeBounds);
                    indicatorPoint1.set(right - indicatorHeight, bounds.top + indicatorPosition - indicatorHalfWidth);
                    indicatorPoint2.set(right, bounds.top + indicatorPosition);
                    indicatorPoint3.set(right - indicatorHeight, bounds.top + indicatorPosition + indicatorHalfWidth);
                    break;
                case BOTTOM:
                    shapeBounds.set(left, top, right, bottom - indicatorHeight);
                    indicatorPosition = getIndicatorPosition(shapeBounds);
                    indicatorPoint1.set(bounds.left + indicatorPosition - indicatorHalfWidth, bottom - indicatorHeight);
                    indicatorPoint2.set(bounds.left + indicatorPosition, bottom);
                    indicatorPoint3.set(bounds.left + indicatorPosition + indicatorHalfWidth, bottom - indicatorHeight);
                    break;
            }

            // Path and point objects are reused here so no geometry is allocated for each draw.
            indicator.reset();
            indicator.setFillType(Path.FillType.EVEN_ODD);
            indicator.moveTo(indicatorPoint1.x, indicatorPoint1.y);
            indicator.lineTo(indicatorPoint2.x, indicatorPoint2.y);
            indicator.lineTo(indicatorPoint3.x, indicatorPoint3.y);
            indicator.lineTo(indicatorPoint1.x, indicatorPoint1.y);
            indicator.close();
        } else {
            // Without an indicator the shape fills the whole inset area.
            int left = bounds.left + shadowInset;
            int top = bounds.top + shadowInset;
            int right = bounds.right - shadowInset;
            int bottom = bounds.bottom - shadowInset;

            shapeBounds.set(left, top, right, bottom);
        }
    }

    @Override
    public int getMinimumHeight() {
        // With indicatorHeight 10 and shadowInset 4 the result is (10 + 4) * 2 = 28; without the
        // indicator it is 8.
        return (indicatorVisible? indicatorHeight + shadowInset:shadowInset) * 2;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Reports the inset plus, on the indicator side only, the indicator height, so content
        // stays on the rectangle.
        padding.set(shadowInset, shadowInset, shadowInset, shadowInset);
        if (indicatorVisible) {
            switch (orientation) {
                case LEFT:
                    padding.left += indicatorHeight;
                    break;
                case TOP:
                    padding.top += indicatorHeight;
                    break;
                case RIGHT:
                    padding.right += indicatorHeight;
                    break;
                case BOTTOM:
                    padding.bottom += indicatorHeight;
                    break;
            }
        }
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Geometry is only rebuilt here, so draw uses the values from the latest bounds.
        recalculateBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return indicatorWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return indicatorHeight;
    }

    /**
     * Retrieves the indicator position in pixels relative to the origin
     * according to the indicator properties and the given drawable bounds
     *
     * @param shapeRect
     *            the quick action drawable occupied area
     * @return the indicator position in pixels relative to the origin
     */
    private int getIndicatorPosition(Rect shapeRect) {
        // Clamps the anchor so the triangle base never overlaps a rounded corner. With corner
        // radius 8.4 and half width 10, startBoundary is 10 + (int) 8.9 = 18; for a shape spanning
        // x 12 to 200, an offset of 5 becomes 30, 190 becomes 182, and 100 stays 100.
        boolean isVertical = (orientation == Orientation.LEFT) || (orientation == Orientation.RIGHT);
        int startBoundary = indicatorHalfWidth + (int) (shapeCornerRadius + 0.5f);
        int newPosition;

        if (isVertical && (indicatorOffset < (shapeRect.top + startBoundary)) || !isVertical
                        && (indicatorOffset < (shapeRect.left + startBoundary))) {
            newPosition = (isVertical ? shapeRect.top : shapeRect.left) + startBoundary;
        }
        else if (isVertical && (indicatorOffset > (shapeRect.bottom - startBoundary)) || !isVertical
                        && (indicatorOffset > (shapeRect.right - startBoundary))) {
            newPosition = (isVertical ? shapeRect.bottom : shapeRect.right) - startBoundary;
        }
        else {
            newPosition = indicatorOffset;
        }

        return newPosition;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filters act only on the fill paint, not on the indicator shadow paint.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void setColorFilter(int color, final PorterDuff.Mode mode) {
        paint.setColorFilter(new PorterDuffColorFilter(color, mode));
    }

    @Override
    public void setTint(int tintColor) {
        // SRC_ATOP tints only the pixels that are already painted, keeping the shape's outline.
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));
    }

    public int getShadowInset() {
        return shadowInset;
    }

    /**
     * Takes effect in drawing only after the bounds are set again, because the triangle path is
     * built in recalculateBounds.
     */
    public void setIndicatorVisible(boolean indicatorVisible) {
        this.indicatorVisible = indicatorVisible;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners and the shadow leave partly
        // transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
