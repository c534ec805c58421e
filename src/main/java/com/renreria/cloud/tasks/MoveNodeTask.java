package com.renreria.cloud.tasks;

import com.renreria.cloud.models.CloudNode;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;

import java.util.Collections;
import java.util.List;

public class MoveNodeTask extends BasicCloudTask {

    private CloudNode parent;
    private int fromIndex;
    private int toIndex;

    public MoveNodeTask(StorageProvider storageProvider,CloudNode parent, int fromIndex, int toIndex){
        super(storageProvider);
        this.parent = parent;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    /**
     * Swaps the two positions rather than shifting: moving 0 to 2 in A,B,C gives C,B,A. In-memory
     * children are swapped only when loaded, the stored sequence only when one exists. No listener is
     * notified.
     */
    @Override
    public void run() {
        Payload parentPayload;
        if (parent != null) {
            parentPayload = parent.getNode().getPayload();
            if (parent.getChildren() != null && !parent.getChildren().isEmpty())
                Collections.swap(parent.getChildren(), fromIndex, toIndex);
        } else
            parentPayload = getParentPayload(parent);

        List<Node> result = getStorage().getSequence(parentPayload);
        if (result != null) {
            Collections.swap(result, fromIndex, toIndex);
            getStorage().setSequence(parentPayload, result);
        }
    }

}
