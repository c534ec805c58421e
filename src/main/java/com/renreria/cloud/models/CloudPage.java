package com.renreria.cloud.models;

/**
 * Represents Page node in renreria cloud schema
 */
public class CloudPage<C extends CloudLayer, P extends CloudDocument> extends CloudNode<C, P> {

    /**
     * A page hangs under a document and gets a random SEQUENCE payload and nodeType "page".
     */
    public CloudPage(P document) {
        super(document, PAGE_TYPE);
    }
}
