/*
 * Saves a batch of sibling nodes with all their descendants. The sequence of the first element's
 * parent, or of the storage root when that parent is null, is merged with the batch. Every child
 * list below the batch then overwrites its parent's stored sequence with exactly the in-memory
 * children. The listener gets true for any non-empty batch.
 */
package com.renreria.cloud.tasks;

import com.renreria.cloud.manager.CloudTransactionListener;
import com.renreria.cloud.models.CloudNode;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveNodeTask extends BasicCloudTask {

    private List<CloudNode> elements;
    private CloudTransactionListener listener;

    public SaveNodeTask(StorageProvider storageProvider,CloudNode element, CloudTransactionListener listener){
        // Arrays.asList makes a fixed-size single-element list.
        this(storageProvider, Arrays.asList(element),listener);
    }

    public SaveNodeTask(StorageProvider storageProvider,List<CloudNode> elements, CloudTransactionListener listener){
        super(storageProvider);
        this.elements = elements;
        this.listener = listener;
    }


    @Override
    public void run() {
        boolean success = false;
        // An empty batch writes nothing and reports false.
        if(!elements.isEmpty()) {
            CloudNode parent = elements.get(0).getParent();
            insertItems(elements,parent);
            success = save(elements);
        }
        if(listener != null)
            listener.onTransactionCompleted(elements, success);
    }

    /**
     * Depth-first: each node's child sequence is overwritten before its children are visited. A
     * null child list leaves that node's stored sequence untouched, while an empty one clears it.
     */
    private boolean save(List<CloudNode> nodes){
        for(CloudNode node : nodes){
            List<CloudNode> children = node.getChildren();
            if(children != null) {
                setItem(children, node);
                save(children);
            }
        }
        return true;
    }

    private void setItem(List<CloudNode> elements, CloudNode parent){
        List<Node> result = new ArrayList<Node>(elements.size());
        Payload parentPayload = parent.getPayload();
        addNodes(elements, result);
        getStorage().setSequence(parentPayload,result);
    }

    private void insertItems(List<CloudNode> elements, CloudNode parent){
        Payload parentPayload = getStorage().getRoot();
        if(parent != null)
            parentPayload = parent.getPayload();

        List<Node> result = getStorage().getSequence(parentPayload);
        if(result == null) {
            result = new ArrayList<Node>(elements.size());
            addNodes(elements,result);
        }else
            replaceNodes(elements,result);

        getStorage().setSequence(parentPayload,result);
    }

    /**
     * Equal nodes are replaced in place, new ones appended: stored A,B with batch B2,C gives
     * A,B2,C when B2 equals B.
     */
    private void replaceNodes(List<CloudNode> elements, List<Node> nodes) {
        for(CloudNode node : elements) {
            int index = nodes.indexOf(node.getNode());
            if(index < 0)
                nodes.add(node.getNode());
            else
                nodes.set(index, node.getNode());
        }
    }

    private void addNodes(List<CloudNode> elements, List<Node> nodes){
        for(CloudNode node : elements)
            nodes.add(node.getNode());
    }

}
