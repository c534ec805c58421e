package com.renreria.cdlcore;

import java.util.ArrayList;

/**
 * A group of nodes. A document's root group holds one group per layer, each holding its strokes.
 */
public class InkGroup extends InkNode {

    final ArrayList<InkNode> children = new ArrayList<>();

    public void add(InkNode node) {
        children.add(node);
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }
}
