package com.renreria.cloud.models;

/**
 * Represents Layer node in renreria cloud schema
 */
public class CloudLayer<C extends CloudData, P extends CloudPage> extends CloudNode<C, P> {

    /**
     * A layer hangs under a page and gets a random SEQUENCE payload and nodeType "layer".
     */
    public CloudLayer(P page) {
        super(page, LAYER_TYPE);
    }
}
