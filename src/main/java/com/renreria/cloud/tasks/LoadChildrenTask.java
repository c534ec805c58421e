/*
 * Reads the stored sequence under a parent, or under getParentPayload(null) when there is none,
 * and wraps each stored Node in a new object from the factory. The resulting list replaces the
 * parent's in-memory children and goes to the listener with success true.
 */
package com.renreria.cloud.tasks;

import com.renreria.cloud.manager.CloudNodeFactory;
import com.renreria.cloud.manager.CloudTransactionListener;
import com.renreria.cloud.models.CloudNode;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;

import java.util.ArrayList;
import java.util.List;

public class LoadChildrenTask<T extends CloudNode> extends BasicCloudTask {


    private CloudNode parent;
    private CloudNodeFactory<T> factory;
    private CloudTransactionListener<List<T>> listener;

    public LoadChildrenTask(StorageProvider storageProvider,CloudNode parent,CloudNodeFactory<T> factory, CloudTransactionListener<List<T>> listener){
        super(storageProvider);
        this.parent = parent;
        this.factory = factory;
        this.listener = listener;
    }

    @Override
    public void run() {
        List<T> children = new ArrayList<>();
        Payload payload = parent != null ? parent.getNode().getPayload() : getParentPayload(null);
        List<Node> items  = getStorage().getSequence(payload);
        // A missing sequence still yields an empty list, which overwrites the parent's children
        // and is reported as success.
        if(items != null){
            for(Node node : items){
                // Every entry gets its own factory instance; the factory is called once per stored
                // node.
                T cloudNode = factory.get();
                cloudNode.setNode(node);
                children.add((T)cloudNode);
            }
        }

        if(parent != null)
            parent.setChildren(children);

        if(listener != null)
            listener.onTransactionCompleted(children,true);
    }
}
