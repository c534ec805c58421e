// Stand-in for the ink SDK's willformat Rect (no registry serves it): a filled rectangle at the section's origin.
package com.renreria.ink.willformat;

public class Rect implements WillDocument.Node {
    float width, height;
    int fillColor;

    Rect() {
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
