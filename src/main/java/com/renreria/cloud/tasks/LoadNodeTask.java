/*
 * Looks up one stored node by payload, wraps it in a factory-made object and hands it to the
 * listener.
 */
package com.renreria.cloud.tasks;

import com.renreria.cloud.manager.CloudNodeFactory;
import com.renreria.cloud.manager.CloudTransactionListener;
import com.renreria.cloud.models.CloudNode;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;

public class LoadNodeTask<T extends CloudNode> extends BasicCloudTask {


    private Payload payload;
    private CloudNodeFactory<T> factory;
    private CloudTransactionListener<T> listener;

    public LoadNodeTask(StorageProvider storageProvider,Payload payload, CloudNodeFactory<T> factory, CloudTransactionListener<T> listener){
        super(storageProvider);
        this.payload = payload;
        this.factory = factory;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean success = false;
        T cloudNode = null;
        Node node = getStorage().getNode(payload);
        Payload parentPayload = getStorage().getParent(payload);
        // Both lookups must succeed. A node with no stored parent is reported as null with false,
        // just like a missing node.
        if(node != null && parentPayload != null ) {
            cloudNode = factory.get();
            cloudNode.setNode(node);
            success = true;
        }
        // The payload is not re-checked here, so success depends only on the two storage lookups
        // above.
        if(listener != null)
            listener.onTransactionCompleted(cloudNode, success);
    }

}
