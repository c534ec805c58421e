/*
 * A cloud layer of strokes attached to a note's page. Its stroke methods read and change the list
 * returned by getChildren in place, so that list must exist before strokes are added.
 */
package com.renreria.mate.cloud.manager;

import android.graphics.Matrix;

import com.renreria.cloud.models.CloudLayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Layer extends CloudLayer<Stroke, Page> {

    /**
     * The layer's parent is the note's page, not the note itself. The note's appStream is copied
     * only when it is non-empty. The fresh empty list makes addStroke usable right away.
     */
    public Layer(Note parent, long creationDate) {
        super(parent.getPage());
        if (!parent.getAppStream().isEmpty()) {
            setAppStream(parent.getAppStream());
        }
        setChildren(new ArrayList<>());
        setCreationDate(creationDate);
    }

    /**
     * Takes the page directly and sets no children list; MateModelProvider uses it for layers that
     * the cloud model fills in later.
     */
    Layer(Page parent) {
        super(parent);
    }

    public Layer(Note parent, List<Stroke> strokes, long creationDate) {
        this(parent, strokes, null, creationDate);
    }

    /**
     * Calls the two-argument constructor first, so the children list exists before addStroke runs.
     * A null or identity matrix re-parents each stroke through the Stroke copy constructor; any
     * other matrix makes StrokeBuilder produce a transformed stroke.
     */
    public Layer(Note parent, List<Stroke> strokes, Matrix transform, long creationDate) {
        this(parent, creationDate);
        if (strokes != null) {
            for (Stroke stroke : strokes) {
                addStroke((transform == null || transform.isIdentity()) ?
                        new Stroke(stroke, this) :
                        new StrokeBuilder()
                                .setStroke(stroke)
                                .setTransformation(transform)
                                .build());
            }
        }
    }

    public List<Stroke> getStrokes() {
        return super.getChildren();
    }

    public void setStrokes(List<Stroke> strokes) {
        super.setChildren(strokes);
    }

    public void addStroke(int index, Stroke stroke) {
        super.getChildren().add(index, stroke);
    }

    public void addStroke(Stroke stroke) {
        super.getChildren().add(stroke);
    }

    public void removeStroke(int index) {
        super.getChildren().remove(index);
    }

    public void addStrokes(Collection<Stroke> strokes) {
        super.getChildren().addAll(strokes);
    }

    public void clear() {
        super.getChildren().clear();
    }

    /**
     * The identifier is the payload's Base64 form, the same scheme Note uses for its own
     * identifier.
     */
    public String getIdentifier() {
        return getPayload().getBase64EncodedData();
    }
}
