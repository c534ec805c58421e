/*
 * Wraps a native ordered sequence of nodes, built either from an existing handle or from a Java
 * node list turned into a handle array. Nodes can be appended, counted, cleared and read back by
 * index, and each read wraps the returned native handle in a new Node. dispose releases the native
 * sequence once and zeroes the handle, and finalize calls it on collection.
 */
package com.renreria.cloud.diffsync;

import com.renreria.cloud.models.Node;

import java.util.List;

class NodeSequence {

    public long handle;

// region Initializers

    NodeSequence(long handle) {
        // DiffPatchUtil.patch uses this package-private constructor to take over a result handle.
        this.handle = handle;
    }

    public NodeSequence(List<Node> nodeList) {

        // The handle array keeps the list's order, and an empty list gives an empty array.
        long[] nodesHandles = NodeUtils.getHandlesFromNodes(nodeList);

        this.handle = this.nativeInitialize(nodesHandles);
    }

// endregion

// region Nodes Operations

    public void reserveCapacity(int count) {
        // The count goes to native code as a capacity without any check here.
        this.nativeReserveCapacity(this.handle, count);
    }

    public void removeAllNodes() {
        this.nativeRemoveAllNodes(this.handle);
    }

    public void appendNode(Node node) {
        this.nativeAppendNode(this.handle, node.getHandle());
    }

    public long getCount() {
        return this.nativeGetCount(this.handle);
    }

    public Node nodeAtIndex(int index) {
        long nodeHandle = this.nativeNodeAtIndex(this.handle, index);
        // Every call creates a new Node wrapper, even for the same index.
        return new Node(nodeHandle);
    }

// endregion

// region | Object Methods |

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.dispose();
    }

    void dispose() {
        // The zero check with the reset stops a second native release.
        if (this.handle != 0) {
            this.nativeFinalize(this.handle);
            this.handle = 0;
        }
    }

// endregion

// region | JNI Methods |

    private native void nativeFinalize(long nodesSequenceHandle);

    private native long nativeInitialize(long[] nodeArray);

    private native void nativeReserveCapacity(long handle, int capacity);

    private native void nativeRemoveAllNodes(long handle);

    private native void nativeAppendNode(long handle, long node);

    private native long nativeGetCount(long handle);

    private native long nativeNodeAtIndex(long handle, int index);

// endregion
}
