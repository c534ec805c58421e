package com.renreria.cloud.models;

import java.util.List;
import java.util.Set;

/**
 * Represents Data node in renreria cloud schema
 */
public abstract class CloudData<P extends CloudLayer> extends CloudNode<CloudNode, P> {

    /**
     * Attribute key under which the playback rate is stored as decimal text.
     */
    private static final String POINTS_PER_SECOND_KEY = "pointsPerSecond";

    public CloudData(P parent) {
        // Goes through the CloudNode constructor with DATA_TYPE, so no nodeType attribute is
        // written and the node starts with a random 16-byte SEQUENCE payload.
        super(parent, DATA_TYPE);
    }

    /**
     * @return the data of this node
     */
    public byte[] getData() {
        return getPayload().getContent();
    }

    /**
     * Changes contents of the node
     *
     * @param data - New bytes content
     */
    public void setCloudData(byte[] data) {
        Validator.Validate.notNull(data);

        // The new Node is built from the payload alone, so this method copies none of the
        // attributes set earlier on this object, such as pointsPerSecond.
        super.setNode(new Node(new Payload(data, Payload.Type.DATA)));
    }

    /**
     * @return the ratio of points per second defined in this CloudData, or -1 if it is not set.
     */
    protected int getPointRatio() {
        String playbackRateString = getAttributes().get(POINTS_PER_SECOND_KEY);
        // An empty value counts as unset and gives -1. "120" gives 120, and non-numeric text
        // throws NumberFormatException.
        return playbackRateString != null && !playbackRateString.isEmpty()
                ? Integer.valueOf(playbackRateString)
                : -1;
    }

    /**
     * Sets the ratio of points per second.
     *
     * @param pointsPerSecond - defines how many points are drawn per second while playback of this sequence of data
     */
    public void setPointRatio(int pointsPerSecond) {
        // Stored as decimal text, e.g. 30 becomes "30". There is no range check, so a stored -1
        // reads back the same as "not set".
        super.addAttribute(POINTS_PER_SECOND_KEY, String.valueOf(pointsPerSecond));
    }

    /**
     * {@link CloudData} does not support tags.
     * This method always throws.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public final Set<String> getTags() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@link CloudData} does not support tags.
     * This method always throws.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public final void setTags(Set<String> tags) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@link CloudData} does not support LastModifiedDate.
     * This method always throws.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public final long getLastModifiedDate() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@link CloudData} does not support LastModifiedDate.
     * This method always throws.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public final void updateLastModifiedDate() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@link CloudData} does not support tags.
     * This method always throws.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public final void addTag(String tag) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@link CloudData} does not support tags.
     * This method always throws.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public final boolean removeTag(String tag) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@link CloudData} does not support tags.
     * This method always throws.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public final boolean containsTag(String tag) {
        throw new UnsupportedOperationException();
    }

    /**
     * Data nodes are leaves: this always returns null, never an empty list.
     */
    @Override
    public final List<CloudNode> getChildren() {
        return null;
    }
}
