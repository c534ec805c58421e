/*
 * Inserts a batch of sibling nodes into their parent's stored sequence, at a given position or at
 * the end, then appends each node's descendants under their own parents, one level of recursion at
 * a time. Instances come only from the Builder, which fills the fields through private setters.
 * Nodes already in a sequence are skipped, so they are not added twice. The listener gets false
 * only when the top-level list is null or empty.
 */
package com.renreria.cloud.tasks;

import com.renreria.cloud.manager.CloudTransactionListener;
import com.renreria.cloud.models.CloudNode;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;

import java.util.ArrayList;
import java.util.List;

public class InsertNodeTask extends BasicCloudTask {

    /**
     * Means "append at the end"; it is also the default position in the Builder.
     */
    private static final int NO_INDEX = -1;
    private List<CloudNode> elements;
    private int insertIndex = -1;
    private CloudTransactionListener listener;


    private InsertNodeTask(StorageProvider storageProvider) {
        super(storageProvider);
    }

    private void setElements(List<CloudNode> elements) {
        this.elements = elements;
    }

    private void setInsertIndex(int insertIndex) {
        this.insertIndex = insertIndex;
    }

    private void setListener(CloudTransactionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean success = insertRecursive(elements,insertIndex);
        if(listener != null)
            listener.onTransactionCompleted(elements, success);
    }

    /**
     * Siblings go in first, then every node's children are appended with NO_INDEX. The results of
     * the recursive calls are ignored; only the top-level list decides success.
     */
    private boolean insertRecursive(List<CloudNode> elements,int insertPosition){
        if(elements == null || elements.isEmpty())
            return false;
        insert(elements,insertPosition);
        for(CloudNode node : elements)
            insertRecursive(node.getChildren(), NO_INDEX);
        return true;
    }

    /**
     * Adds the node only if no equal entry exists. An index past the end is clamped: index 7 into
     * 3 items inserts at 3. Returns whether the node was added, so the caller advances its cursor
     * only then.
     */
    private boolean insert(int index, CloudNode node, List<Node> items){
        Node item = node.getNode();
        boolean success = false;
        if(!items.contains(item)) {
            items.add(index > items.size()? items.size() : index, item);
            success = true;
        }
        return success;
    }

    /**
     * The first element's parent picks the target sequence for the whole batch; a null parent
     * falls back to getParentPayload(null).
     */
    private void insert(List<CloudNode> elements, int insertIndex){
        CloudNode parent = elements.get(0).getParent();
        Payload parentPayload;
        if(parent != null)
            parentPayload = parent.getNode().getPayload();
        else
            parentPayload = getParentPayload(null);

        List<Node> result = getStorage().getSequence(parentPayload);
        if(result == null)
            result = new ArrayList<>();

        // Advancing the cursor keeps the given order: inserting A,B at 1 into X,Y gives X,A,B,Y.
        int index = insertIndex == NO_INDEX ? result.size() : insertIndex;

        for(CloudNode node : elements)
            if(insert(index,node,result))
                index++;

        getStorage().setSequence(parentPayload,result);
    }

    public static class Builder{

        StorageProvider provider;
        private List<CloudNode> elements;
        private int insertIndex = NO_INDEX;
        private CloudTransactionListener listener;

        public Builder(StorageProvider provider){
            this.provider = provider;
        }

        public Builder setElement(CloudNode element) {
            // Each call replaces any earlier list with a new mutable one holding just this
            // element.
            this.elements = new ArrayList<>();
            this.elements.add(element);
            return this;
        }

        public Builder setElements(List<CloudNode> elements) {
            this.elements = elements;
            return this;
        }

        public Builder setInsertIndex(int insertIndex) {
            this.insertIndex = insertIndex;
            return this;
        }

        public Builder setListener(CloudTransactionListener listener) {
            this.listener = listener;
            return this;
        }

        public InsertNodeTask build(){
            InsertNodeTask nodeTask = new InsertNodeTask(provider);
            nodeTask.setElements(elements);
            nodeTask.setInsertIndex(insertIndex);
            nodeTask.setListener(listener);
            return nodeTask;
        }
    }

}
