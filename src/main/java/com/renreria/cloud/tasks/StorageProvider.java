package com.renreria.cloud.tasks;

import com.renreria.cloud.core.CloudStorage;

/**
 * Supplies the CloudStorage instance that tasks are constructed with.
 */
public interface StorageProvider {
    CloudStorage getStorage();
}
