// Stand-in for the ink SDK's willformat Section (no registry serves it): one page of a WILL document.
package com.renreria.ink.willformat;

import java.util.ArrayList;
import java.util.List;

public class Section {
    float width, height;
    final List<WillDocument.Node> children = new ArrayList<>();

    Section() {
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void addChild(WillDocument.Node child) {
        children.add(child);
    }
}
