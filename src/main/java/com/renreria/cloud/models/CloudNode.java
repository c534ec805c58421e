package com.renreria.cloud.models;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents Node in renreria cloud schema
 */
public abstract class CloudNode<C extends CloudNode, P extends CloudNode> {

    private static final String CREATION_DATE_KEY = "creationDate";

    private static final String LAST_MODIFIED_DATE_KEY = "lastModifiedDate";

    /**
     * Attribute key holding one of the type strings below.
     */
    private static final String TYPE_KEY = "nodeType";

    private static final String APP_STREAM_KEY = "stream";

    static final String ENTITY_TYPE = "entity";

    static final String DATA_TYPE = "data";

    static final String GROUP_TYPE = "group";

    static final String LAYER_TYPE = "layer";

    static final String PAGE_TYPE = "page";

    static final String TAG_TYPE = "tag";

    static final String DOCUMENT_TYPE = "document";

    private final String nodeType;

    /**
     * Tags which can be parsed from node.
     */
    private Set<String> tags;

    /**
     * Children of this node
     */
    private List<C> children;

    /**
     * Parent of this node. If it is a root document it holds null
     */
    private P parent;

    /**
     * Never null after construction, because setNode rejects null.
     */
    private Node node;

    private long creationDate;

    private long lastModifiedDate;

    /**
     * setNode runs fillAttributes, which subclasses override, before subclass fields are
     * initialized and before nodeType is assigned.
     */
    CloudNode(P parent, String nodeType) {
        setParent(parent);
        setNode(createNodeByType(nodeType));
        tags = node.getTags();
        this.nodeType = nodeType;
        // Data nodes never get a nodeType attribute. Other nodes get one unless a non-empty value
        // is already present.
        if (!containsAttributeKey(TYPE_KEY) && !nodeType.equals(DATA_TYPE)) {
            addAttribute(TYPE_KEY, nodeType);
        }
    }

    /**
     * Takes raw bytes as a DATA payload and writes no nodeType attribute, whatever the type.
     */
    CloudNode(P parent, String nodeType, byte[] payloadAndAttributes) {
        setParent(parent);
        setNode(new Node(new Payload(payloadAndAttributes, Payload.Type.DATA)));
        tags = node.getTags();
        this.nodeType = nodeType;
    }

    /**
     * Create new payload by specified node type
     *
     * @param nodeType - node type of node
     * @return node to hold in this data object
     */
    private Node createNodeByType(String nodeType) {
        // Group nodes get a DATA-typed random payload. Every other type gets a SEQUENCE one, which
        // Payload.isUnique reports as unique.
        Node node;
        if (nodeType.equals(GROUP_TYPE)) {
            node = new Node(Payload.createUniqueWithDataType());
        } else {
            node = new Node(Payload.createUnique());
        }
        return node;
    }

    /**
     * @return the node of which is this object wrapper
     */
    public Node getNode() {
        return node;
    }

    /**
     * @return the payload of the node
     */
    public Payload getPayload() {
        return node.getPayload();
    }

    /**
     * Sets the node this object will contain
     *
     * @param node to use in this object
     */
    public void setNode(Node node) {
        // fillAttributes runs before this.node is assigned, so overrides must read the map
        // argument, not getAttributes(), which goes through the old node.
        Validator.Validate.notNull(node);
        fillAttributes(node.getAttributes());
        tags = node.getTags();
        this.node = node;
    }

    /**
     * Sets values of this object from given attributes
     *
     * @param attributes - contains values which can be filled to this object
     */
    protected void fillAttributes(Map<String, String> attributes) {
        // A missing key keeps the current value (0 on a new object). Non-numeric text throws
        // NumberFormatException.
        if (attributes.containsKey(CREATION_DATE_KEY)) {
            creationDate = Long.parseLong(attributes.get(CREATION_DATE_KEY));
        }

        if (attributes.containsKey(LAST_MODIFIED_DATE_KEY)) {
            lastModifiedDate = Long.parseLong(attributes.get(LAST_MODIFIED_DATE_KEY));
        }
    }

    /**
     * @return - the payload of the parent node or null if this node has no parent
     */
    public Payload getParentPayload() {
        return parent == null ? null : parent.getPayload();
    }

    /**
     * @return - the parent or null if this object has no parent
     */
    public P getParent() {
        return parent;
    }

    private void setParent(P parent) {
        this.parent = parent;
    }

    /**
     * @return set of tags which this entity has
     */
    public Set<String> getTags() {
        if (tags == null) {
            tags = node.getTags();
        }
        return node.getTags();
    }

    /**
     * Replaces all tags with specified tags
     *
     * @param tags - tags to remove all tags and replace with these
     */
    public void setTags(Set<String> tags) {
        // this.tags then refers to the caller's set, which addTag, removeTag and containsTag use
        // from then on.
        Validator.Validate.notNull(tags, Validator.TAGS_NON_NULL);
        node.setTags(tags);
        this.tags = tags;
    }

    /**
     * @return the attributes of the node
     */
    protected Map<String, String> getAttributes() {
        return node.getAttributes();
    }

    /**
     * @return the type of the node. Type can be:
     * document
     * page
     * layer
     * data
     */
    String getNodeType() {
        return nodeType;
    }

    /**
     * @return date of creation represented in milliseconds from 1970
     */
    public long getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the creation date in milliseconds from 1970
     * Positive value expected, if value is not greater than 0 returns without action
     *
     * @param creationDate - date of creation to set
     */
    public void setCreationDate(long creationDate) {
        // do nothing, if the creation date is not greater than 0
        if (creationDate < 1) return;

        // Marks the parent as modified, not this node, and the update climbs to the root.
        addAttribute(CREATION_DATE_KEY, String.valueOf(creationDate));
        this.creationDate = creationDate;
        if (parent != null) {
            parent.updateLastModifiedDate();
        }
    }

    /**
     * @return date of the last modification represented in milliseconds from 1970
     */
    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * Sets the last modified date in milliseconds from 1970 for this instance.
     *
     * @param lastModifiedDate last time when this instance was updated.
     *                         Positive value expected.
     */
    protected void setLastModifiedDate(long lastModifiedDate) {
        // Changes only the field. The stored attribute is untouched, so a later setNode reloads
        // the old attribute value.
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * Sets last modified date to current system time and propagates the update to the parent
     */
    public void updateLastModifiedDate() {
        // One timestamp per call. Each ancestor reads the clock again, so a parent can hold a
        // slightly later time than its child. Recursion stops at a null parent.
        long now = System.currentTimeMillis();
        addAttribute(LAST_MODIFIED_DATE_KEY, String.valueOf(now));
        lastModifiedDate = now;
        if (parent != null) {
            parent.updateLastModifiedDate();
        }
    }


    /**
     * @return id of the application stream
     */
    public String getAppStream() {
        return node.getAttribute(APP_STREAM_KEY);
    }

    /**
     * Sets id of the application stream
     *
     * @param appStream id of the stream
     */
    public void setAppStream(String appStream) {
        addAttribute(APP_STREAM_KEY, appStream);
    }

    /**
     * Add attribute to the node
     *
     * @param key   - key of this attribute
     * @param value - value of this attribute
     */
    protected void addAttribute(String key, String value) {
        Validator.Validate.notNullNorEmpty(key);
        node.setAttribute(key, value);
    }

    /**
     * Remove attribute from the node
     *
     * @param key - key of this attribute
     */
    protected void removeAttribute(String key) {
        Validator.Validate.notNullNorEmpty(key);
        node.removeAttribute(key);
    }

    /**
     * Checks if the given key is contained in the attributes of the node with a non-empty value
     *
     * @param key - key of this attribute
     * @return whenever the key exists
     */
    protected boolean containsAttributeKey(String key) {
        Validator.Validate.notNullNorEmpty(key);
        String value = node.getAttribute(key);
        // An empty value counts as absent, the same as a missing key.
        return value == null || value.equals("") ? false : true;
    }

    /**
     * @param tag - that this object will have
     */
    public void addTag(String tag) {
        Validator.Validate.notNullNorEmpty(tag);
        tags.add(tag);
        node.setTag(tag);
    }

    /**
     * Removes the tag that this object has
     *
     * @param tag - tag to remove
     */
    public boolean removeTag(String tag) {
        Validator.Validate.notNullNorEmpty(tag);
        node.removeTag(tag);
        // The result reflects the cached tag set, not the node.
        return tags.remove(tag);
    }

    /**
     * @param tag - that the object acquire
     * @return - true if the object have that tag, otherwise false
     */
    public boolean containsTag(String tag) {
        Validator.Validate.notNullNorEmpty(tag);
        return tags.contains(tag);
    }

    /**
     * @return list of children or null if the list of children has not been created
     */
    public List<C> getChildren() {
        return children;
    }


    /**
     * @param children sets the list node wrappers
     */
    public void setChildren(List<C> children) {
        this.children = children;
    }

    /**
     * @return true if this node is document
     */
    public boolean isDocument() {
        return getNodeType().equals(DOCUMENT_TYPE);
    }

    /**
     * Equality is decided only by the wrapped Node, so wrappers of the same node are equal
     * whatever their class or parent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudNode)) {
            return false;
        }
        return ((CloudNode) obj).getNode().equals(getNode());
    }

    @Override
    public int hashCode() {
        return getNode().hashCode();
    }
}
