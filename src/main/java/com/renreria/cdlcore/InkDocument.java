/*
 * Holds a tree of ink nodes under one root group plus a creation time, and walks that tree with an
 * explicit stack instead of recursion.
 */
package com.renreria.cdlcore;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * The ink of one synced file. iterator() walks the tree depth first: the root group, then each
 * layer group followed by its strokes.
 */
public class InkDocument implements Iterable<InkNode> {

    private final InkGroup root = new InkGroup();
    /**
     * Zero until setCreationTimestamp is called.
     */
    private long creationTimestamp;

    public InkGroup getRoot() {
        return root;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public int getStrokesCount() {
        int count = 0;
        // Counts by full traversal and skips groups: a root with two layers of three strokes each
        // visits nine nodes and returns 6.
        for (InkNode node : this) {
            if (node instanceof InkStroke) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Iterator<InkNode> iterator() {
        final Deque<InkNode> pending = new ArrayDeque<>();
        pending.push(root);
        return new Iterator<InkNode>() {
            @Override
            public boolean hasNext() {
                return !pending.isEmpty();
            }

            @Override
            public InkNode next() {
                InkNode node = pending.pop();
                if (node instanceof InkGroup) {
                    // Children are pushed last to first so the first child is popped next: a root
                    // with layers A and B yields root, A, A's strokes, B, B's strokes.
                    for (int i = ((InkGroup) node).children.size() - 1; i >= 0; i--) {
                        pending.push(((InkGroup) node).children.get(i));
                    }
                }
                return node;
            }
        };
    }
}
