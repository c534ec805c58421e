/*
 * Wraps a native differential-sync document that holds three node lists, main, shadow and backup,
 * along with local and remote version numbers. Nodes go in as arrays of native handles built by
 * NodeUtils, and they come back when native code adds them to a fresh Java list passed in. Syncing
 * runs through diff, getPendingEdits, patch and the shadow-edit and rollback methods, which take
 * or produce DiffSyncEdits handles. The static initializer loads the native library, dispose frees
 * the document once and zeroes the handle, and finalize calls dispose.
 */
package com.renreria.cloud.diffsync;

import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.NodeEdit;
import com.renreria.cloud.models.Payload;
import com.renreria.cloud.utils.Logger;

import java.util.LinkedList;
import java.util.List;

public class DiffSyncDoc {

    public long handle;

    static {
        System.loadLibrary("RenreriaCloud");
    }

// region Init

    public DiffSyncDoc() {
        this.handle = this.nativeInitialize();
    }

    /**
     * The native document is built from the encoded bytes, and the decoding happens in native
     * code.
     */
    public DiffSyncDoc(byte[] encoded) {
        this.handle = this.nativeInitializeWithData(encoded);
    }

    /**
     * Starts from an empty native document, then fills main, shadow and backup in that order. Each
     * list must be non-null, because getHandlesFromNodes reads its size.
     */
    public DiffSyncDoc(List<Node> nodes, List<Node> shadow, List<Node> backupNodes) {
        this.handle = this.nativeInitialize();
        this.setMain(nodes);
        this.setShadow(shadow);
        this.setBackupShadow(backupNodes);
    }

// endregion

// region Getters

    public List<Node> getMain() {

        // Native code fills the list passed in, and since it is a LinkedList, index access on the
        // result walks the list.
        List<Node> nodesMainList = new LinkedList<>();
        this.nativeGetMain(this.handle, nodesMainList);
        return nodesMainList;
    }

    public List<Node> getShadow() {

        List<Node> shadowList = new LinkedList<>();
        this.nativeGetShadow(this.handle, shadowList);
        return shadowList;
    }

    public List<Node> getBackup() {

        List<Node> backupNodesList = new LinkedList<>();
        this.nativeGetBackup(this.handle, backupNodesList);
        return backupNodesList;
    }

// endregion

// region Setters

    public void setMain(List<Node> nodes) {

        // Only handles cross to native code, in the order the list gives them.
        long[] handlesArray = NodeUtils.getHandlesFromNodes(nodes);
        this.nativeSetMain(this.handle, handlesArray);
    }

    public void setShadow(List<Node> nodes) {

        long[] handlesArray = NodeUtils.getHandlesFromNodes(nodes);
        this.nativeSetShadow(this.handle, handlesArray);
    }

    public void setBackupShadow(List<Node> nodes) {

        long[] handlesArray = NodeUtils.getHandlesFromNodes(nodes);
        this.nativeSetBackup(this.handle, handlesArray);
    }

// endregion

// region Serialization

    public byte[] encode() {

        return this.nativeEncode(this.handle);
    }

// endregion

// region Node Operations

    public void add(Node node) {

        // Both handles are logged before the native append.
        Logger.logi(DiffSyncDoc.class, "add handle: " + this.handle + " / node.handle: " + node.getHandle());
        this.nativeAdd(this.handle, node.getHandle());
    }

    /**
     * The index goes to native code unchecked, so its valid range is set on the native side.
     */
    public void add(int index, Node node) {
        this.nativeAddAtIndex(this.handle, index, node.getHandle());
    }

    public void remove(int index) {
        this.nativeRemove(this.handle, index);
    }

    public void removeAll() {
        this.nativeRemoveAll(this.handle);
    }

    public long size() {
        return this.nativeSize(this.handle);
    }

    public long getLocalVersion() {
        return this.nativeGetLocalVersion(this.handle);
    }

    public long getRemoteVersion() {
        return this.nativeGetRemoteVersion(this.handle);
    }

    /**
     * Each call builds a new wrapper through DiffSyncEdits(DiffSyncDoc), which asks native code
     * for this document's pending edits.
     */
    public DiffSyncEdits getPendingEdits() {
        return new DiffSyncEdits(this);
    }

    public void diff() {
        this.nativeDiff(this.handle);
    }

    public void patch(DiffSyncEdits edits) {
        this.nativePatch(this.handle, edits.handle);
    }

    /**
     * The caller supplies result for native code to add NodeEdit entries to, and it is not cleared
     * here first.
     */
    public void patchAndReturnChanges(DiffSyncEdits edits, List<NodeEdit> result) {
        this.nativePatchAndReturnChanges(this.handle, edits.handle, result);
    }

    public DiffSyncEdits getShadowAsEdits() {

        // The new DiffSyncEdits takes this handle and frees it on dispose or finalize.
        long diffSyncEditsHandle = this.nativeGetShadowAsEdits(this.handle);

        return new DiffSyncEdits(diffSyncEditsHandle);
    }

    public void setShadowAsEdits(DiffSyncEdits edits) {
        this.nativeSetShadowAsEdits(this.handle, edits.handle);
    }

    public void rollbackToBackupShadow() {
        this.nativeRollbackToBackupShadow(this.handle);
    }

    public boolean shadowSameAsMain() {
        return this.nativeShadowSameAsMain(this.handle);
    }

    /**
     * Native code adds Payload entries to the caller's list.
     */
    public void getUniquePayloads(List<Payload> payloads) {
        this.nativeGetUniquePayloads(this.handle, payloads);
    }

    public Node getFirstNode() {
        long nodeHandle = this.nativeGetFirstNode(this.handle);
        // -1 means there is no first node and maps to null; any other value, zero included, is
        // wrapped.
        return nodeHandle == -1 ? null : new Node(nodeHandle);
    }

    public Node getNode(int index) {
        // There is no sentinel check here, so every returned handle becomes a Node.
        long nodeHandle = this.nativeGetNode(this.handle, index);
        return new Node(nodeHandle);
    }

    public void removeDuplications() {
        this.nativeRemoveDuplications(this.handle);
    }

// endregion

// region Deallocation

    void dispose() {
        // Zeroing after the release makes later dispose or finalize calls no-ops.
        if (this.handle != 0) {
            this.nativeFinalize(this.handle);
            this.handle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.dispose();
    }

// endregion

// region | JNI Methods |

    private native long nativeInitialize();

    private native void nativeGetBackup(long handle, List<Node> backupNodesList);

    private native void nativeGetMain(long handle, List<Node> nodesMainList);

    private native void nativeGetShadow(long handle, List<Node> shadowList);

    private native long nativeInitializeWithMain(long[] mainNodes, long[] shadowNodes, long[] backupNodes);

    private native long nativeInitializeWithData(byte[] encoded);

    private native void nativeSetBackup(long handle, long[] backupNodes);

    private native void nativeSetMain(long handle, long[] mainNodes);

    private native void nativeSetShadow(long handle, long[] shadowNodes);

    private native byte[] nativeEncode(long handle);

    private native long nativeSize(long handle);

    private native void nativeRemoveAll(long handle);

    private native void nativeRemove(long handle, int index);

    private native void nativeAdd(long handle, long node);

    private native void nativeAddAtIndex(long handle, int index, long node);

    private native long nativeGetRemoteVersion(long handle);

    private native long nativeGetLocalVersion(long handle);

    private native long nativeGetPendingEdits(long handle);

    private native void nativeDiff(long handle);

    private native void nativePatch(long handle, long editsHandle);

    private native void nativePatchAndReturnChanges(long handle, long edits, List<NodeEdit> result);

    private native long nativeGetShadowAsEdits(long docHandle);

    private native void nativeSetShadowAsEdits(long docHandle, long diffSyncEditsHandle);

    private native void nativeRollbackToBackupShadow(long Handle);

    private native boolean nativeShadowSameAsMain(long handle);

    private native void nativeGetUniquePayloads(long handle, List<Payload> output);

    private native long nativeGetFirstNode(long handle);

    private native long nativeGetNode(long handle, int index);

    private native void nativeRemoveDuplications(long handle);

    private native void nativeFinalize(long handle);

// endregion
}
