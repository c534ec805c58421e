package com.renreria.cloud.manager;

import android.content.Context;

import com.renreria.cloud.core.CloudSingletons;
import com.renreria.cloud.core.CloudStorage;
import com.renreria.cloud.core.CloudStorageListener;
import com.renreria.cloud.models.CloudData;
import com.renreria.cloud.models.CloudDocument;
import com.renreria.cloud.models.CloudLayer;
import com.renreria.cloud.models.CloudNode;
import com.renreria.cloud.models.CloudPage;
import com.renreria.cloud.models.ModelProvider;
import com.renreria.cloud.models.Payload;
import com.renreria.cloud.tasks.AddNodeTask;
import com.renreria.cloud.tasks.DeleteNodeTask;
import com.renreria.cloud.tasks.InsertNodeTask;
import com.renreria.cloud.tasks.LoadChildrenTask;
import com.renreria.cloud.tasks.LoadNodeTask;
import com.renreria.cloud.tasks.MoveNodeTask;
import com.renreria.cloud.tasks.SaveNodeTask;
import com.renreria.cloud.tasks.StorageProvider;
import com.renreria.cloud.tasks.TraversTreeTask;
import com.renreria.cloud.utils.CloudConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementation of {@link CloudManager} for registration of model provider and synchronization Cloud Notes data with visual elements
 */
class CloudManagerImpl implements CloudManager, StorageProvider {

    private static final String CLOUD_CONFIG = "cloud_config.json";
    private final CloudConfiguration cloudConfig;
    private final DataProvider dataProvider;
    private final TagsHolder tagsHolder;

    private GroupsManager groupsManager;
    private TagsManager tagsManager;

    /**
     * All tasks go to one single-thread executor, so queued operations run one at a time in
     * submission order. The storage comes from CloudSingletons, so it may be shared with other
     * users of that factory.
     */
    CloudManagerImpl(Context context, CloudConfiguration config) {
        cloudConfig = config;
        storage = CloudSingletons.getCloudStorageInstance(context, config);
        dataProvider = new DataProvider(storage, config.getAppStream());
        tagsHolder = new TagsHolder(storage);
        executorService = Executors.newSingleThreadExecutor();
    }

    private final CloudStorage storage;
    private final ExecutorService executorService;

    @Override
    public void disconnect() {
        storage.disconnect();
    }

    @Override
    public void sync() {
        storage.sync();
    }

    @Override
    public void setMigrated(Collection<Payload> payloads) {
        storage.setMigrated(payloads);
    }

    @Override
    public boolean isSyncing() {
        return storage.isSyncing();
    }

    @Override
    public <T extends CloudNode> void getItem(Payload payload, CloudNodeFactory<T> nodeFactory, CloudTransactionListener<T> listener) {
        // The listener is called from the executor thread, not the caller's thread.
        execute(new LoadNodeTask<>(this, payload, nodeFactory, listener));
    }

    @Override
    public <T extends CloudNode> void getChildren(CloudNode payload, CloudNodeFactory<T> nodeFactory, CloudTransactionListener<List<T>> listener) {
        execute(new LoadChildrenTask<>(this, payload, nodeFactory, listener));
    }

    @Override
    public void delete(CloudNode node, int position, CloudTransactionListener listener) {
        execute(new DeleteNodeTask(this, node, position, listener));
    }

    @Override
    public void delete(CloudNode node, CloudTransactionListener listener) {
        execute(new DeleteNodeTask(this, Arrays.asList(node), listener));
    }

    @Override
    public <T extends CloudNode> void delete(List<T> nodes, CloudTransactionListener<List<T>> listener) {
        // The copy into List<CloudNode> is needed because List<T> is not a List<CloudNode>. An
        // empty list submits no task, so the listener is never called.
        List<CloudNode> nd = new ArrayList<>(nodes.size());
        nd.addAll(nodes);
        if (nodes.size() > 0) {
            execute(new DeleteNodeTask(this, nd, listener));
        }
    }

    @Override
    public <T extends CloudNode> void insert(int position, T node, CloudTransactionListener<List<T>> listener) {
        execute(new InsertNodeTask.Builder(this).setElement(node).setInsertIndex(position).setListener(listener).build());
    }

    @Override
    public <T extends CloudNode> void insert(T node, CloudTransactionListener<T> listener) {
        execute(new InsertNodeTask.Builder(this)
                .setElement(node)
                .setListener(listener)
                .build());
    }

    @Override
    public <T extends CloudNode> void insertAll(List<T> nodes, CloudTransactionListener<List<T>> listener) {
        // As with delete, an empty list queues nothing and the listener is never notified.
        List<CloudNode> nn = new ArrayList<>(nodes.size());
        nn.addAll(nodes);
        if (nodes.size() > 0) {
            execute(new InsertNodeTask.Builder(this).setElements(nn).setListener(listener).build());
        }
    }

    @Override
    public <T extends CloudNode> void insertAll(int position, List<T> nodes, CloudTransactionListener<List<T>> listener) {
        // The same empty-list rule as insertAll without an index applies here.
        List<CloudNode> nn = new ArrayList<>(nodes.size());
        nn.addAll(nodes);
        if (nodes.size() > 0) {
            execute(new InsertNodeTask.Builder(this).setElements(nn).setInsertIndex(position).setListener(listener).build());
        }
    }

    @Override
    public void move(CloudNode node, int src, int dest) {
        execute(new MoveNodeTask(this, node, src, dest));
    }

    @Override
    public <T extends CloudNode> void save(T node, CloudTransactionListener<List<T>> listener) {
        execute(new SaveNodeTask(this, node, listener));
    }

    @Override
    public <T extends CloudNode> void save(List<T> nodes, CloudTransactionListener<List<T>> listener) {
        // Unlike delete and insertAll, an empty list still queues a SaveNodeTask.
        List<CloudNode> nn = new ArrayList<>(nodes.size());
        nn.addAll(nodes);
        execute(new SaveNodeTask(this, nn, listener));
    }

    @Override
    public void setCloudStorageListener(CloudStorageListener listener) {
        storage.setCloudStorageListener(listener);
    }

    @Override
    public void deleteCloudStorageListener(CloudStorageListener listener) {
        storage.removeCloudStorageListener(listener);
    }

    /**
     * Provide the underlying {@link CloudStorage}
     *
     * @return the storage
     */
    @Override
    public CloudStorage getStorage() {
        return storage;
    }

    /**
     * ensure single thread background task processing
     *
     * @param runnable task
     */
    private void execute(Runnable runnable) {
        // Every asynchronous operation must go through here to keep the one-at-a-time ordering.
        executorService.execute(runnable);
    }

    @Override
    public void login(String token) {
        // storage.login runs on the caller's thread, not the executor. The getters then create the
        // group and tag managers if they do not exist yet, before invalidating them.
        storage.login(token);
        getGroupsManager().invalidateGroups();
        getTagsManager().invalidateTags();
    }

    @Override
    public void logout() {
        // Runs synchronously. Each manager's node is read before it is invalidated, and missing
        // managers are created first by the getters.
        storage.logout();
        getGroupsManager().getGroupsNode();
        getGroupsManager().invalidateGroups();

        getTagsManager().getNimbusTagNode();
        getTagsManager().invalidateTags();
    }

    /**
     * Starts recursive traversal task for storage
     *
     * @param callback notified when the traversal is finished
     */
    public void traversDatabase(final CloudTransactionListener<Boolean> callback) {
        execute(new TraversTreeTask(getStorage(), callback));
    }

    /**
     * Add object to repository
     *
     * @param node     data object the child object reference belongs to
     * @param listener callback
     */
    public <T extends CloudNode> void add(final T node, final CloudTransactionListener<T> listener) {
        execute(new AddNodeTask(this, node, listener));
    }

    @Override
    public void setModelProvider(ModelProvider provider) {
        dataProvider.setProvider(provider);
    }

    /**
     * Loads all documents found in root sequence that have pages with layers.
     *
     * @param listener receives the list of documents (empty list means there are no documents found in sequence)
     */
    @Override
    public <T extends CloudDocument> void loadLibrary(final CloudTransactionListener<List<T>> listener) {
        // Success is always reported as true. If loadLibrary throws, the listener is not called.
        execute(new Runnable() {
            @Override
            public void run() {
                List<T> docs = dataProvider.loadLibrary();
                listener.onTransactionCompleted(docs, true);
            }
        });
    }

    /**
     * Loads all documents found in root sequence that have pages with layers.
     * The appStream filtering could be switched off by {@code noFilter} parameter.
     * By default {@code false} means the appStream filter is in action.<br>
     * The string of <b>appStream</b> is taken from the {@link CloudConfiguration}.<br>
     *
     * @param noFilter removes filter on appStream
     * @param listener receives the list of documents (empty list means there are no documents found in sequence)
     */
    @Override
    public <T extends CloudDocument> void loadLibrary(final boolean noFilter, final CloudTransactionListener<List<T>> listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                List<T> docs = dataProvider.loadLibrary(noFilter);
                listener.onTransactionCompleted(docs, true);
            }
        });
    }

    /**
     * Provide all layers.
     * This function prepares layers objects without strokes.
     *
     * @param page {@link com.renreria.cloud.models.CloudPage} which own {@link CloudLayer}
     * @param <L>  extends {@link CloudLayer}
     * @param <P>  extends {@link com.renreria.cloud.models.CloudPage}
     * @return List of {@link CloudLayer}
     */
    @Override
    public <L extends CloudLayer, P extends CloudPage> List<L> getLayers(P page) {
        // Runs on the caller's thread, outside the task queue. Returns null, not an empty list,
        // when the page has no layers.
        return dataProvider.getLayers(page);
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
    @Override
    public <S extends CloudData, D extends CloudDocument> List<S> getStrokes(D document) {
        // Runs synchronously. Returns null when the document has no page that has layers.
        return dataProvider.getStrokes(document);
    }

    /**
     * Save all {@link CloudDocument}s of current Library
     *
     * @param documents the documents to store
     */
    @Override
    public void saveLibrary(final List<? extends CloudDocument> documents) {
        // Writes storage directly on the caller's thread, so it is not ordered with tasks still
        // waiting in the executor.
        dataProvider.saveLibrary(documents);
    }

    /**
     * Load full {@link CloudDocument} with all elements (Pages, Layers, Strokes).
     *
     * @param document {@link CloudDocument} for loading
     * @param <D>      extends {@link CloudDocument}
     * @return the loaded document
     */
    @Override
    public <D extends CloudDocument> D loadFullDocument(D document) {
        return dataProvider.loadFullDocument(document);
    }

    /**
     * Split {@link CloudDocument} to two new notes by cut position.
     *
     * @param cutPos         position for splitting up {@link CloudDocument}
     * @param deletedDoc     initial {@link CloudDocument} to be replaced
     * @param doc1Candidate  {@link CloudDocument} candidate
     * @param doc2Candidate  {@link CloudDocument} candidate
     * @param callBackFsTask transaction result instance
     * @param <D>            extends {@link CloudDocument}
     */
    @Override
    public <D extends CloudDocument> void split(final int cutPos, final D deletedDoc, final D doc1Candidate, final D doc2Candidate, final CloudTransactionListener<Boolean> callBackFsTask) {
        // The callback always receives true, true after splitNote returns. If splitNote throws,
        // the callback is never called.
        execute(new Runnable() {
            @Override
            public void run() {
                dataProvider.splitNote(cutPos, deletedDoc, doc1Candidate, doc2Candidate);
                callBackFsTask.onTransactionCompleted(true, true);
            }
        });
    }

    /**
     * Saves the {@link CloudDocument} and all related pages, layers and strokes into
     * storage.
     *
     * @param document document to store
     * @param <D>      document type
     */
    @Override
    public <D extends CloudDocument> void saveDocumentAt(final D document, final boolean pageOnly, final CloudTransactionListener<D> listener) {
        // The listener may be null. When given, it always receives a null result with success
        // true.
        execute(new Runnable() {
            @Override
            public void run() {
                dataProvider.saveDocumentAt(document, pageOnly);
                if (listener != null) {
                    listener.onTransactionCompleted(null, true);
                }
            }
        });
    }

    @Override
    public TagsHolder getTagsHolder() {
        return tagsHolder;
    }

    @Override
    public GroupsManager getGroupsManager() {
        // The manager is created lazily, without synchronization. The appStream is applied only
        // when the instance is created.
        if (groupsManager == null) {
            groupsManager = new GroupsManager(storage);
            groupsManager.setAppStream(cloudConfig.getAppStream());
        }
        return groupsManager;
    }

    @Override
    public TagsManager getTagsManager() {
        if (tagsManager == null) {
            // Created lazily, without synchronization. After disposeTagManager the next call
            // creates a fresh instance.
            tagsManager = new TagsManager(storage);
        }
        return tagsManager;
    }

    @Override
    public void setUserId(String id) {
        this.storage.setUserId(id);
    }

    /**
     * Update the HTTP requests with the new auth token passed as parameter
     *
     * @param accessToken - new auth token
     */
    @Override
    public void refreshAccessToken(String accessToken) {
        this.storage.refreshAccessToken(accessToken);
    }

    @Override
    public void disposeGroupManager() {
        // The next getGroupsManager call builds a new manager, and the appStream is applied again.
        groupsManager = null;
    }

    @Override
    public void disposeTagManager() {
        tagsManager = null;
    }

    public Set<String> getChangedDocumentIds() {
        // Each pending payload is keyed by its Base64-encoded data, and payloads with equal
        // encodings collapse into one entry. Returns an empty set when nothing is pending.
        Set<Payload> changes = storage.getPendingChanges();
        Set<String> documentIds = new HashSet<>();
        for (Payload item : changes) {
            documentIds.add(item.getBase64EncodedData());
        }
        return documentIds;
    }

}
