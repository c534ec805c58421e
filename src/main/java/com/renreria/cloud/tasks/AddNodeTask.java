/*
 * Writes a node subtree to storage. The root node is inserted under the payload the base class
 * resolves for it, then every descendant is inserted depth-first under its own parent's payload.
 * The elapsed time is logged, and the listener, if any, is always told the write succeeded.
 */
package com.renreria.cloud.tasks;

import com.renreria.cloud.manager.CloudTransactionListener;
import com.renreria.cloud.models.CloudNode;
import com.renreria.cloud.models.Payload;
import com.renreria.cloud.utils.Logger;

import java.util.List;

public class AddNodeTask extends BasicCloudTask {

    private CloudNode element;
    private CloudTransactionListener listener;

    public AddNodeTask(StorageProvider storageProvider,CloudNode element, CloudTransactionListener listener){
        super(storageProvider);
        this.element = element;
        this.listener = listener;
    }

    @Override
    public void run(){
        Payload parentPayload  = getParentPayload(element);
        long start = System.currentTimeMillis();
        getStorage().insert(parentPayload,element.getNode());
        insertChildren(element.getPayload(),element.getChildren());
        // Despite its name, end holds the elapsed milliseconds for the whole subtree, not a
        // timestamp.
        long end = System.currentTimeMillis() - start;
        Logger.loge(AddNodeTask.class,"Save passed for: " + end);
        if(listener != null)
            listener.onTransactionCompleted(element,true);
    }


    /**
     * Pre-order walk: each child is inserted before its own children. A null or empty child list
     * ends that branch.
     */
    private void insertChildren(Payload parent,List<CloudNode> elements){
        if(elements == null || elements.isEmpty())
            return;
        for(CloudNode node : elements){
            getStorage().insert(parent,node.getNode());
            insertChildren(node.getPayload(),node.getChildren());
        }

    }
}
