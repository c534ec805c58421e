/*
 * Root document node with no parent; its title is kept in a field and in the node's attributes,
 * and is read back from those attributes whenever a node is set.
 */
package com.renreria.cloud.models;

import java.util.Map;

/**
 * Represents Document node in renreria cloud schema
 */
public class CloudDocument<C extends CloudPage> extends CloudNode<C, CloudNode> {

    private static final String DOCUMENT_TITLE_KEY = "title";

    private String title;

    public CloudDocument() {
        super(null, DOCUMENT_TYPE);
    }

    @Override
    protected void fillAttributes(Map<String, String> attributes) {
        super.fillAttributes(attributes);

        // Without the key, the previous title stays.
        if (attributes.containsKey(DOCUMENT_TITLE_KEY)) {
            title = attributes.get(DOCUMENT_TITLE_KEY);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        super.addAttribute(DOCUMENT_TITLE_KEY, title);
    }
}
