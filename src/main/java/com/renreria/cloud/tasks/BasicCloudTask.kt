/*
 * Base for Runnable cloud tasks. Each task takes its CloudStorage from the provider once, when it
 * is built, and resolves a node's parent payload with the storage root as the fallback.
 */
package com.renreria.cloud.tasks

import com.renreria.cloud.core.CloudStorage
import com.renreria.cloud.models.CloudNode
import com.renreria.cloud.models.Payload

/**
 * Abstract class of basic Cloud Runnable task.
 *
 * It holds CloudStorage instance.
 */
abstract class BasicCloudTask(provider: StorageProvider): Runnable {

    val storage: CloudStorage = provider.getStorage()

    /**
     * Falls back to storage.root when the node or its parent payload is null, so the result is
     * never null.
     */
    protected fun getParentPayload(cloudNode: CloudNode<*, *>?): Payload {
        var parent: Payload = storage.root

        if (cloudNode != null && cloudNode.parentPayload != null) {
            parent = cloudNode.parentPayload!!
        }

        return parent
    }

}
