// Stand-in for the ink SDK's willformat Group (no registry serves it): child nodes under one transform.
package com.renreria.ink.willformat;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

public class Group implements WillDocument.Node {
    final float[] transform = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    final List<WillDocument.Node> children = new ArrayList<>();

    Group() {
    }

    /** Keeps the matrix's 9 values (row by row, as Matrix.getValues gives them). */
    public void setTransform(Matrix matrix) {
        matrix.getValues(transform);
    }

    public void addChild(WillDocument.Node child) {
        children.add(child);
    }
}
