package com.renreria.cloud.manager;

import com.renreria.cloud.core.CloudStorageListener;
import com.renreria.cloud.models.CloudData;
import com.renreria.cloud.models.CloudDocument;
import com.renreria.cloud.models.CloudLayer;
import com.renreria.cloud.models.CloudNode;
import com.renreria.cloud.models.CloudPage;
import com.renreria.cloud.models.ModelProvider;
import com.renreria.cloud.models.Payload;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * CloudManager interface defines methods for managing cloud storage, including synchronization,
 * data provision, and payload manipulation. Implementations of this interface should be properly
 * initialized before use.
 */
public interface CloudManager {

    /**
     * if <code>true</code> {@link CloudManager}  is running synchronization, <code>false</code> otherwise
     *
     * @return if <code>true</code> synchronization is running, <code>false</code> otherwise
     */
    boolean isSyncing();

    /**
     * Synchronize {@link CloudManager}  with server.
     */
    void sync();

    /**
     * If any payload are migrated from legacy sync
     *
     * @param payloads - list version vector clocks from legacy sync
     */
    void setMigrated(Collection<Payload> payloads);

    /**
     * Shutdown Operation sync with server storage.
     */
    void disconnect();

    /**
     * Import {@link ModelProvider} for building cloud structure.
     *
     * @param provider {@link ModelProvider}
     */
    void setModelProvider(ModelProvider provider);

    /**
     * Retrieved node from sync by {@link Payload}
     *
     * @param payload     {@link Payload}
     * @param nodeFactory {@link CloudNodeFactory}
     * @param listener    {@link CloudTransactionListener}
     * @param <T>         extends {@link CloudNode} - input array nodes type
     */
    <T extends CloudNode> void getItem(Payload payload, CloudNodeFactory<T> nodeFactory, CloudTransactionListener<T> listener);


    /**
     * Retrieved children node from sync by {@link CloudNode}
     *
     * @param payload     parent {@link CloudNode}
     * @param nodeFactory {@link CloudNodeFactory}
     * @param listener    {@link CloudTransactionListener}
     * @param <T>         extends {@link CloudNode} - input array nodes type
     */
    <T extends CloudNode> void getChildren(CloudNode payload, CloudNodeFactory<T> nodeFactory, CloudTransactionListener<List<T>> listener);

    /**
     * Remove node from Sequence.
     *
     * @param node     {@link CloudNode} to remove
     * @param fromCode index of the node
     * @param listener response {@link CloudTransactionListener}
     */
    void delete(CloudNode node, int fromCode, CloudTransactionListener listener);

    /**
     * Remove node from Sequence.
     *
     * @param node     {@link CloudNode} to remove
     * @param listener response {@link CloudTransactionListener}
     */
    void delete(CloudNode node, CloudTransactionListener listener);

    /**
     * Remove array {@link CloudNode} from Sequence.
     *
     * @param nodes    array of {@link CloudNode} to remove
     * @param listener response {@link CloudTransactionListener}
     * @param <T>      extends {@link CloudNode} - input array nodes type
     */
    <T extends CloudNode> void delete(List<T> nodes, CloudTransactionListener<List<T>> listener);

    /**
     * Insert {@link CloudNode} in {@link com.renreria.cloud.core.Sequence} at the given index.
     *
     * @param index    index of sequence where {@link CloudNode} has to be placed
     * @param node     {@link CloudNode} for insertion
     * @param listener response {@link CloudTransactionListener}
     * @param <T>      extends {@link CloudNode} - input array nodes type
     */
    <T extends CloudNode> void insert(int index, T node, CloudTransactionListener<List<T>> listener);

    /**
     * Insert {@link CloudNode} in {@link com.renreria.cloud.core.Sequence}.
     *
     * @param node     {@link CloudNode} for insertion
     * @param listener response {@link CloudTransactionListener}
     * @param <T>      extends {@link CloudNode} - Input node type
     */
    <T extends CloudNode> void insert(T node, CloudTransactionListener<T> listener);

    /**
     * Insert array of {@link CloudNode} in {@link com.renreria.cloud.core.Sequence}.
     *
     * @param nodes    array of {@link CloudNode} to Insert
     * @param listener response {@link CloudTransactionListener}
     * @param <T>      extends {@link CloudNode} - input array nodes type
     */
    <T extends CloudNode> void insertAll(List<T> nodes, CloudTransactionListener<List<T>> listener);

    /**
     * Insert array of {@link CloudNode} in {@link com.renreria.cloud.core.Sequence}.
     *
     * @param fromCode insert index
     * @param nodes    array of {@link CloudNode} to Insert
     * @param listener response {@link CloudTransactionListener}
     * @param <T>      extends {@link CloudNode} - input array nodes type
     */
    <T extends CloudNode> void insertAll(int fromCode, List<T> nodes, CloudTransactionListener<List<T>> listener);

    /**
     * Move {@link CloudNode} to new index inside {@link com.renreria.cloud.core.Sequence}.
     *
     * @param node        {@link CloudNode} for moving
     * @param fromIndex   initial {@link CloudNode} index in sequence
     * @param toCode index where the {@link CloudNode} has to be moved
     */
    void move(CloudNode node, int fromIndex, int toCode);

    /**
     * Save information about {@link CloudNode}
     *
     * @param node     {@link CloudNode} for saving
     * @param listener response {@link CloudTransactionListener}
     * @param <T>      extends {@link CloudNode}
     */
    <T extends CloudNode> void save(T node, CloudTransactionListener<List<T>> listener);

    /**
     * Save array of {@link CloudNode} information.
     *
     * @param nodes    array of {@link CloudNode}
     * @param listener response {@link CloudTransactionListener}
     * @param <T>      extends {@link CloudNode}
     */
    <T extends CloudNode> void save(final List<T> nodes, CloudTransactionListener<List<T>> listener);

    /**
     * Add {@link CloudNode} to the storage.
     *
     * @param node     {@link CloudNode} ro insert
     * @param listener response {@link CloudTransactionListener}
     * @param <T>      extends {@link CloudNode}
     */
    <T extends CloudNode> void add(T node, CloudTransactionListener<T> listener);

    /**
     * Load all {@link CloudDocument} without data.
     *
     * @param listener provide response for {@link CloudDocument} loading
     * @param <T>      extends {@link CloudDocument}
     */
    <T extends CloudDocument> void loadLibrary(CloudTransactionListener<List<T>> listener);

    /**
     * Load all {@link CloudDocument} without data.
     *
     * @param noFilter if <code>true</code> loads all documents with different app package, <code>false</code> otherwise
     * @param listener provide response for {@link CloudDocument} loading
     * @param <T>      extends {@link CloudDocument}
     */
    <T extends CloudDocument> void loadLibrary(boolean noFilter, CloudTransactionListener<List<T>> listener);

    /**
     * Save library without strokes
     *
     * @param nodes <code>CloudDocument</code> list
     */
    void saveLibrary(List<? extends CloudDocument> nodes);

    /**
     * Load full {@link CloudDocument} with all elements (Pages, Layers, Strokes).
     *
     * @param document {@link CloudDocument} for loading
     * @param <D>      extends {@link CloudDocument}
     * @return the loaded document
     */
    <D extends CloudDocument> D loadFullDocument(D document);

    /**
     * Split {@link CloudDocument} to two new notes by position.
     *
     * @param pagePosition   position for splitting up {@link CloudDocument}
     * @param oldDocument    initial {@link CloudDocument} to be replaced
     * @param doc1Candidate  {@link CloudDocument} candidate
     * @param doc2Candidate  {@link CloudDocument} candidate
     * @param callBackFsTask {@link CloudTransactionListener}
     * @param <D>            extends {@link CloudDocument}
     */
    <D extends CloudDocument> void split(int pagePosition, D oldDocument, D doc1Candidate, D doc2Candidate, CloudTransactionListener<Boolean> callBackFsTask);

    /**
     * Stored given {@link CloudDocument} at position
     *
     * @param document {@link CloudDocument} to store
     * @param pageOnly if only page content is saved, not the document's node
     * @param listener {@link CloudTransactionListener}
     * @param <D>      extends {@link CloudDocument}
     */
    <D extends CloudDocument> void saveDocumentAt(D document, boolean pageOnly, CloudTransactionListener<D> listener);

    /**
     * Provide all strokes of {@link CloudDocument}
     *
     * @param document {@link CloudDocument}
     * @param <S>      extends {@link CloudData}
     * @param <D>      extends {@link CloudDocument}
     * @return list of all {@link CloudData} of this document
     */
    <S extends CloudData, D extends CloudDocument> List<S> getStrokes(D document);

    /**
     * Provide all layers of {@link com.renreria.cloud.models.CloudPage}
     *
     * @param page {@link com.renreria.cloud.models.CloudPage} which own {@link CloudLayer}
     * @param <L>  extends {@link CloudLayer}
     * @param <P>  extends {@link com.renreria.cloud.models.CloudPage}
     * @return List of {@link CloudLayer}
     */
    <L extends CloudLayer, P extends CloudPage> List<L> getLayers(P page);

    /**
     * Traversal all {@link Payload} from storage.
     *
     * @param callback {@link CloudTransactionListener}
     */
    void traversDatabase(CloudTransactionListener<Boolean> callback);

    /**
     * Set {@link CloudStorageListener} as listener for global events (logged out, version changed, and so on)
     *
     * @param listener {@link CloudStorageListener}
     */
    void setCloudStorageListener(CloudStorageListener listener);

    /**
     * Remove {@link CloudStorageListener} from registry.
     *
     * @param listener {@link CloudStorageListener}
     */
    void deleteCloudStorageListener(CloudStorageListener listener);

    /**
     * Returns the encoded ids of all payloads with pending changes.
     *
     * @return {@link Set}
     */
    Set<String> getChangedDocumentIds();

    /**
     * Log in to the server with the given access token.
     *
     * @param accessToken access token
     */
    void login(String accessToken);

    /**
     * Disconnect <code>CloudManager</code> from server.
     */
    void logout();

    /**
     * Provide for groups information
     *
     * @return {@link GroupsManager}
     */
    GroupsManager getGroupsManager();

    /**
     * Provide for tags information
     *
     * @return {@link TagsManager}
     */
    TagsManager getTagsManager();

    TagsHolder getTagsHolder();

    /**
     * Set user Id as cloud context.
     *
     * @param userId name for user
     */
    void setUserId(String userId);

    /**
     * Apply new auth token
     *
     * @param token new auth token
     */
    void refreshAccessToken(String token);

    /**
     * Remove {@link GroupsManager} for garbage collection
     */
    void disposeGroupManager();

    /**
     * Remove {@link TagsManager} from instance
     */
    void disposeTagManager();
}
