package com.renreria.cloud.manager;

import com.renreria.cloud.models.CloudNode;

/**
 * Cloud nodes factory
 */
public interface CloudNodeFactory<T extends CloudNode> {

    /**
     * Creates {@link CloudNode} instance
     *
     * @return instance of {@link CloudNode}
     */
    T get();

}
