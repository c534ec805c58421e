/*
 * Removes nodes both from a parent's stored sequence and from its in-memory children, in one of
 * two modes set by the constructor: a batch of siblings, or one position under a given parent. run
 * takes the batch mode whenever a list was given; otherwise it needs a non-negative index. The
 * listener gets false when no stored sequence exists.
 */
package com.renreria.cloud.tasks;

import com.renreria.cloud.manager.CloudTransactionListener;
import com.renreria.cloud.models.CloudNode;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;

import java.util.List;

public class DeleteNodeTask extends BasicCloudTask {

    private CloudNode parent;
    /**
     * -1 means no position. The list constructor leaves it at -1, so that mode never reaches
     * removeAtIndex.
     */
    private int deleteIndex = -1;
    private CloudTransactionListener listener;
    private List<CloudNode> elements;

    public DeleteNodeTask(StorageProvider storageProvider,CloudNode parent, int index, CloudTransactionListener listener) {
        super(storageProvider);
        this.parent = parent;
        this.deleteIndex = index;
        this.listener = listener;
    }

    public DeleteNodeTask(StorageProvider storageProvider,List<CloudNode> elements, CloudTransactionListener listener){
        super(storageProvider);
        this.elements = elements;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean success = false;
        if(elements != null) {
            success =  deleteItems();
        }else if(deleteIndex >= 0)
            success = removeAtIndex();

        if(listener != null)
            listener.onTransactionCompleted(elements,success);
    }


    /**
     * The whole batch is treated as siblings of the first element. Their shared sequence is read
     * once, each node is removed from it by equality, and the result is written back. For
     * non-document elements, the in-memory sibling list is pruned as well. An empty list throws at
     * get(0).
     */
    private boolean deleteItems(){
        CloudNode element = elements.get(0);
        Payload payload  = getParentPayload(element);
        List<Node> result = getStorage().getSequence(payload);
        if(result == null)
            return false;

        List<CloudNode> nodes = null;
        if(!element.isDocument())
            nodes = element.getParent().getChildren();

        for(CloudNode node : elements) {
            result.remove(node.getNode());
            if(nodes != null)
                nodes.remove(node);
        }

        getStorage().setSequence(payload,result);
        return true;
    }

    /**
     * Without a parent, the payload comes from getParentPayload(null) and there are no in-memory
     * children to update.
     */
    private boolean removeAtIndex(){
        Payload parenPayload;
        List<CloudNode> children = null;

        if(parent != null){
            parenPayload = parent.getNode().getPayload();
            children = parent.getChildren();
        }else
            parenPayload = getParentPayload(null);


        List<Node> result = getStorage().getSequence(parenPayload);
        if(result == null)
            return false;
        if(children != null){
            // remove(int) drops by position, the same position the store delete uses: index 2
            // removes the third child from both.
            children.remove(deleteIndex);
            parent.setChildren(children);
        }

        getStorage().delete(parenPayload,deleteIndex);
        return true;
    }
}
