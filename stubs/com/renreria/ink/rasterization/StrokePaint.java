// Stand-in for the ink SDK's StrokePaint (no registry serves it): brush, colour and width of a stroke; a NaN width
// (the default) takes each point's own width from the path.
package com.renreria.ink.rasterization;

public class StrokePaint {
    private StrokeBrush strokeBrush;
    private int color = 0xFF000000;
    private float width = Float.NaN;

    public StrokePaint() {
    }

    public StrokePaint(StrokeBrush strokeBrush) {
        this.strokeBrush = strokeBrush;
    }

    public StrokeBrush getStrokeBrush() {
        return strokeBrush;
    }

    public void setStrokeBrush(StrokeBrush strokeBrush) {
        this.strokeBrush = strokeBrush;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** The colour's RGB with alpha (0..1) in place of its own. */
    public void setRGBColorWithAlpha(int color, float alpha) {
        this.color = Math.round(alpha * 255) << 24 | color & 0xFFFFFF;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
