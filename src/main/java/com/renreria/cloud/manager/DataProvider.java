package com.renreria.cloud.manager;

import com.renreria.cloud.core.CloudStorage;
import com.renreria.cloud.models.CloudData;
import com.renreria.cloud.models.CloudDocument;
import com.renreria.cloud.models.CloudLayer;
import com.renreria.cloud.models.CloudPage;
import com.renreria.cloud.models.ModelProvider;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;

import java.util.ArrayList;
import java.util.List;

/**
 * Support class for building {@link com.renreria.cloud.models.Node} structure of {@link CloudStorage} from
 * {@link CloudDocument}, {@link com.renreria.cloud.models.CloudPage}, {@link CloudLayer} and {@link CloudData}
 */
class DataProvider {

    private final CloudStorage storage;
    private String appStream;
    private ModelProvider provider;

    DataProvider(CloudStorage storage, String appStream) {
        this.storage = storage;
        this.appStream = appStream;
    }


    public void setProvider(ModelProvider provider) {
        this.provider = provider;
    }

    /**
     * Loads all documents found in root sequence that have pages with layers.
     *
     * @return a list of documents (empty list means there are no documents found in sequence)
     */
    <T extends CloudDocument> List<T> loadLibrary() {
        return loadLibrary(false);
    }

    /**
     * Loads all documents found in root sequence that have pages with layers.
     * The appStream filtering could be switched off by {@code noFilter} parameter.
     * By default {@code false} means the appStream filter is in action.<br>
     *
     * @param noFilter removes filter on appStream
     * @return a list of documents (empty list means there are no documents found in sequence)
     */
    <T extends CloudDocument> List<T> loadLibrary(boolean noFilter) {
        // setProvider must have been called first, because provider is dereferenced for every
        // node. A missing root sequence yields an empty list. Result order follows the root
        // sequence.
        List<Node> children = storage.getSequence(storage.getRoot());
        if (children == null) return new ArrayList<>();
        List<T> result = new ArrayList<>();
        for (Node node : children) {
            CloudDocument doc = provider.getDocument();
            doc.setNode(node);
            boolean matchAppStream = isValidAppStream(doc);
            // A document is kept only if it passes the appStream filter, or the filter is off, and
            // it has at least one page with layers.
            if (matchAppStream || noFilter) {
                if (loadPages(doc)) {
                    result.add((T) doc);
                }
            }
        }
        return result;
    }

    /**
     * A document with an empty appStream matches any configured appStream. getAppStream must not
     * return null.
     */
    private boolean isValidAppStream(CloudDocument doc) {
        String appStr = doc.getAppStream();
        return appStr.isEmpty() || appStr.equals(this.appStream);
    }

    /**
     * Get all {@link com.renreria.cloud.models.CloudPage}s of the {@link CloudDocument}
     *
     * @param document Parent {@link CloudDocument}
     */
    private boolean loadPages(CloudDocument document) {
        // Pages without layers are dropped. The document's children are replaced only when at
        // least one page remains; otherwise they stay as they were and false is returned.
        List<Node> children = storage.getSequence(document.getPayload());
        if (children != null && !children.isEmpty()) {
            List<CloudPage> result = new ArrayList<>(children.size());
            for (Node node : children) {
                CloudPage page = provider.getPage(document);
                page.setNode(node);
                if (hasLayers(page)) {
                    result.add(page);
                }
            }
            if (result.isEmpty()) {
                return false;
            } else {
                document.setChildren(result);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Gain information if {@link com.renreria.cloud.models.CloudPage} has children
     *
     * @param page Child of {@link CloudDocument}
     */
    private boolean hasLayers(CloudPage page) {
        List<Node> children = storage.getSequence(page.getPayload());
        return children != null && !children.isEmpty();
    }

    /**
     * Provide all stokes.
     * This function prepares stroke objects without path data.
     *
     * @param document {@link CloudDocument}
     * @param <S>      extends {@link CloudData}
     * @param <D>      extends {@link CloudDocument}
     * @return list of all {@link CloudData} of this document
     */
    @SuppressWarnings("unchecked")
    public <S extends CloudData, D extends CloudDocument> List<S> getStrokes(D document) {
        // Pages are loaded only when the children are null or empty. Strokes are flattened in
        // page, then layer, order, and layers without strokes add nothing.
        if ((document.getChildren() == null || document.getChildren().isEmpty()) && !loadPages(document)) {
            return null;
        }
        List<S> result = new ArrayList<>();
        for (CloudPage page : ((List<CloudPage>) document.getChildren())) {
            List<CloudLayer> layers = getLayers(page);
            if (layers != null && !layers.isEmpty()) {
                for (CloudLayer layer : layers) {
                    List<S> strokes = getLayerStrokes(layer);
                    if (strokes != null && !strokes.isEmpty()) {
                        result.addAll(strokes);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Provide all layers.
     * This function prepares layers objects without strokes.
     *
     * @param page {@link com.renreria.cloud.models.CloudPage} which own {@link CloudLayer}
     * @param <L>  extends {@link CloudLayer}
     * @return List of {@link CloudLayer}
     */
    public <L extends CloudLayer> List<L> getLayers(CloudPage page) {
        List<Node> children = storage.getSequence(page.getPayload());
        if (children == null || children.isEmpty()) {
            return null;
        }
        // Each call builds new layer objects from the provider, so earlier layer instances and
        // their children are not reused.
        List<L> result = new ArrayList<>(children.size());
        for (Node node : children) {
            CloudLayer layer = provider.getLayer(page);
            layer.setNode(node);
            result.add((L) layer);
        }
        return result;
    }

    /**
     * Provide all strokes of {@link CloudLayer}
     *
     * @param layer {@link CloudLayer} which own children {@link CloudData}
     * @param <S>   extends {@link CloudData}
     * @return list of {@link CloudData} which own {@link CloudLayer}
     */
    @SuppressWarnings("unchecked")
    private <S extends CloudData> List<S> getLayerStrokes(CloudLayer layer) {
        List<Node> children = storage.getSequence(layer.getPayload());
        if (children == null || children.isEmpty()) {
            return null;
        }
        List<S> result = new ArrayList<>(children.size());
        for (Node node : children) {
            CloudData data = provider.getData(layer);
            data.setNode(node);
            result.add((S) data);
        }
        return result;
    }

    /**
     * Save all {@link CloudDocument}s of current Library
     *
     * @param documents the documents to store
     */
    void saveLibrary(List<? extends CloudDocument> documents) {
        // The root sequence is replaced by exactly the given documents in list order. Every
        // document's children must be non-null for savePages.
        Payload rootPayload = storage.getRoot();
        List<Node> docs = new ArrayList<>(documents.size());
        for (CloudDocument doc : documents) {
            docs.add(doc.getNode());
        }
        storage.setSequence(rootPayload, docs);
        savePages(documents);
    }

    /**
     * Save all {@link com.renreria.cloud.models.CloudPage}s of passed {@link CloudDocument}s
     *
     * @param documents List of {@link CloudDocument}
     */
    private void savePages(List<? extends CloudDocument> documents) {
        for (CloudDocument doc : documents) {
            savePage(doc);
        }
    }

    /**
     * Save all {@link Node} - children {@link CloudDocument} - of given <code>CloudDocument</code>
     *
     * @param document given {@link CloudDocument}
     */
    private void savePage(CloudDocument document) {
        // The document's page sequence becomes exactly its current children, in order.
        List<Node> pages = new ArrayList<>();
        Payload docPayload = document.getPayload();
        List<CloudPage> children = document.getChildren();
        for (CloudPage node : children) {
            pages.add(node.getNode());
        }
        storage.setSequence(docPayload, pages);
        pages.clear();
    }

    /**
     * Load full {@link CloudDocument} with all elements (Pages, Layers, Strokes)
     *
     * @param document given {@link CloudDocument}
     * @param <D>      document type
     * @return the loaded document instance, or null when no page with layers is stored
     */
    @SuppressWarnings("unchecked")
    <D extends CloudDocument> D loadFullDocument(D document) {
        // Pages are loaded only when children is null. An empty existing list is kept as is.
        if (document.getChildren() == null && !loadPages(document)) {
            return null;
        }
        List<CloudPage> pages = document.getChildren();
        for (CloudPage page : pages) {
            List<CloudLayer> layers = getLayers(page);
            if (layers == null) {
                // A page with no stored layers keeps whatever children it already had.
                continue;
            }
            for (CloudLayer layer : layers) {
                List<CloudData> strokes = getLayerStrokes(layer);
                if (strokes != null && !strokes.isEmpty()) {
                    // Layers without strokes keep whatever children they already had.
                    layer.setChildren(strokes);
                }
            }
            page.setChildren((List<CloudLayer>) layers);
        }
        return document;
    }

    /**
     * Saves the document - pages, layers and strokes.
     * Unless <code>pageOnly</code> is set, the <code>node</code> of the {@link CloudDocument}
     * is also updated at its position in the root sequence.
     *
     * @param document given {@link CloudDocument}
     * @param pageOnly if only page content is saved, not the document's <code>node</code>
     * @param <D>      document type
     */
    @SuppressWarnings("unchecked")
    <D extends CloudDocument> void saveDocumentAt(D document, boolean pageOnly) {
        // Node equality decides the index. When pageOnly is false, the document's node must be in
        // the root sequence. When pageOnly is true, the root sequence is written back unchanged.
        List<Node> children = storage.getSequence(storage.getRoot());
        int index = children.indexOf(document.getNode());
        if (!pageOnly) {
            children.set(index, document.getNode());
        }
        storage.setSequence(storage.getRoot(), children);
        savePage(document);
        saveLayersAndStrokes((List<CloudPage>) document.getChildren());
    }

    /**
     * Replaces the input {@link CloudDocument} in the root sequence by two documents at the provided position.
     *
     * @param pagePosition position in the root sequence for the new documents
     * @param oldDocument initial {@link CloudDocument}
     * @param doc1Candidate first document candidate
     * @param doc2Candidate second document candidate
     * @param <D> the type of {@link CloudDocument}
     */
    public <D extends CloudDocument>  void splitNote(int pagePosition, D oldDocument, D doc1Candidate, D doc2Candidate) {
        List<Node> children = storage.getSequence(storage.getRoot());
        // The old node is removed before inserting, so pagePosition counts from the list without
        // it. For example, root [A,B,C] with B removed and position 1 gives [A,D1,D2,C].
        // pagePosition must be between 0 and the size after removal.
        children.remove(oldDocument.getNode());
        children.add(pagePosition, doc1Candidate.getNode());
        children.add(pagePosition + 1, doc2Candidate.getNode());
        storage.setSequence(storage.getRoot(), children);

        // Only the candidates' pages, layers and strokes are written. The old document's own
        // sequences are left untouched.
        savePage(doc1Candidate);
        savePage(doc2Candidate);

        saveLayersAndStrokes(doc1Candidate.getChildren());
        saveLayersAndStrokes(doc2Candidate.getChildren());
    }

    /**
     * Save all child {@link Node}s for all {@code pages} {@link com.renreria.cloud.models.CloudPage}s
     *
     * @param pages list of {@link com.renreria.cloud.models.CloudPage}
     */
    private void saveLayersAndStrokes(List<CloudPage> pages) {
        // One buffer is reused and cleared per page, so each page's sequence holds only its own
        // layers. Every page's children must be non-null.
        List<Node> children = new ArrayList<>();
        for (CloudPage page : pages) {
            Payload payload = page.getPayload();
            List<CloudLayer> layers = page.getChildren();
            for (CloudLayer node : layers) {
                children.add(node.getNode());
            }
            storage.setSequence(payload, children);
            saveStrokes(layers);
            children.clear();
        }
    }

    /**
     * Save the {@link CloudData} sequences of {@code layers}
     *
     * @param layers parent {@link CloudLayer}
     */
    private void saveStrokes(List<? extends CloudLayer> layers) {
        List<Node> children = new ArrayList<>();
        for (CloudLayer layer : layers) {
            Payload payload = layer.getPayload();
            List<? extends CloudData> nodes = layer.getChildren();
            // A layer with null children is written as an empty stroke sequence.
            if (nodes != null) {
                for (CloudData node : nodes) {
                    children.add(node.getNode());
                }
            }
            storage.setSequence(payload, children);
            children.clear();
        }
    }

}
