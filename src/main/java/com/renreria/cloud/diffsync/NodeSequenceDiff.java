/*
 * Wraps a native diff between node sequences, either produced by DiffPatchUtil.diff or created
 * empty, and exposes its edits as a list of NodeEdit objects filled by native code. dispose frees
 * the handle once and zeroes it, and finalize calls dispose.
 */
package com.renreria.cloud.diffsync;

import com.renreria.cloud.models.NodeEdit;

import java.util.ArrayList;
import java.util.List;

class NodeSequenceDiff {

    public long handle;

// region Init

    NodeSequenceDiff(long handle) {
        this.handle = handle;
    }

    public NodeSequenceDiff() {
        this.handle = this.nativeInitialize();
    }

// endregion

// region Diff Sequence

    public List<NodeEdit> getSequence() {
        // An ArrayList is passed for native code to add to, so each call returns a new list.
        List<NodeEdit> nodeEditsList = new ArrayList<>();
        this.nativeGetSequence(this.handle, nodeEditsList);

        return nodeEditsList;
    }

// endregion

// region Deallocation

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.dispose();
    }

    void dispose() {
        if (this.handle != 0) {
            this.nativeFinalize(this.handle);
            this.handle = 0;
        }
    }

// endregion

// region JNI Methods

    private native long nativeInitialize();

    private native void nativeFinalize(long handle);

    private native void nativeGetSequence(long handle, List<NodeEdit> sequenceList);

// endregion
}
