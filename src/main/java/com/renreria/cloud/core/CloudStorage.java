/*
 * Keeps per-payload DiffSyncDoc node sequences in a local CloudDB and syncs them with a server
 * over a ClientWebSocket. Local edits write documents under the instance lock. sync() queues work
 * on a single-thread executor that marks the configured roots and runs performSync, which connects
 * if needed, diffs changed documents and sends pending edits for up to MAX_PENDING_UPDATES
 * payloads. Server replies come back through the CloudClientListener callbacks: a SyncCommand
 * patches the document, marks referenced payloads and schedules another pass, so syncing repeats
 * until nothing is left. A user id must be set first, since performSync stops while it is empty.
 */
package com.renreria.cloud.core;

import android.content.Context;

import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.renreria.cloud.diffsync.DiffSyncDoc;
import com.renreria.cloud.diffsync.DiffSyncEdits;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.NodeEdit;
import com.renreria.cloud.models.Payload;
import com.renreria.cloud.utils.CloudConfiguration;
import com.renreria.cloud.utils.Logger;
import com.renreria.cloud.utils.Roots;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudStorage implements CloudClientListener {

    private static final String DB_FOLDER_NAME = "com.renreria.cloud.db";
    /**
     * 30,000 ms, so a payload sent at time t is not resent by performSync before t + 30000, unless
     * a SyncCommand for it removes its entry first.
     */
    private static final long DEFAULT_RETRY_TIME = 1000 * 30;
    /**
     * Caps both the missing payloads collected in getMissingFromLocalDB and the payloads examined
     * in one performSync pass.
     */
    private static final int MAX_PENDING_UPDATES = 20;
    private static final int ERROR_CODE_FORBIDDEN = 403;
    /**
     * One worker thread, so passes queued by sync() and syncImpl() run one at a time in submission
     * order.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private CloudDB cloudDB;
    private ClientWebSocket client;
    private List<CloudStorageListener> cloudStorageListeners = new ArrayList<>();
    /**
     * Payload content decoded to a String, mapped to the earliest time it may be resent; written
     * both inside and outside the instance lock, hence the synchronized wrapper.
     */
    private Map<String, Long> payloadToRetrySyncTime = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * An empty id means no user; performSync stops early and isConnected reports false while it
     * holds.
     */
    private String userId = "";
    private boolean isSyncing = false;
    /**
     * Raised by login for a different user; the first performSync pass that finds nothing to send
     * consumes it, marking the children of Roots.GLOBALS_ROOT for sync instead of reporting the
     * sync finished.
     */
    private boolean newlyLoggedUser = false;
    private List<Payload> roots;
    private Payload appRoot;

    /**
     * The database lives under the app files directory in DB_FOLDER_NAME, and this object becomes
     * the socket's listener for all server messages.
     */
    CloudStorage(final Context context, CloudConfiguration cloudConfiguration) {
        roots = cloudConfiguration.getRoots();
        appRoot = cloudConfiguration.getAppRoot();

        final String dbPath = context.getFilesDir().getAbsolutePath() + "/" + DB_FOLDER_NAME;
        cloudDB = new CloudDB(roots, dbPath);
        client = new ClientWebSocket(cloudConfiguration.getSyncUrl(), this);
    }

    /**
     * Done under the lock so the database's user and the client instance handed to the socket
     * change together.
     */
    public void setUserId(String userId) {
        synchronized (this) {
            this.userId = userId;
            cloudDB.setUserId(userId);
            client.setClientInstance(cloudDB.getClientInstance());
        }
    }

    public void refreshAccessToken(String accessToken) {
        client.refreshAccessToken(accessToken);
    }

    public Payload getRoot() {
        return appRoot;
    }

    public void login(String userId) {
        // Logging in as the current user again is a no-op, so newlyLoggedUser is not raised twice.
        if (this.userId.equals(userId)) {
            return;
        }
        newlyLoggedUser = true;
        setUserId(userId);
    }

    public void logout() {
        // After the connection is closed the id is cleared, so any later performSync returns
        // before connecting again.
        client.close();
        setUserId("");
    }

    public String getClientInstance() {
        return cloudDB.getClientInstance();
    }

    public boolean isConnected() {
        return !userId.equals("") && client.isConnected();
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    public void setCloudStorageListener(CloudStorageListener cloudStorageListener) {
        // Duplicate registrations are ignored; listeners are notified in registration order.
        if (!cloudStorageListeners.contains(cloudStorageListener)) {
            cloudStorageListeners.add(cloudStorageListener);
        }
    }

    public void removeCloudStorageListener(CloudStorageListener cloudStorageListener) {
        cloudStorageListeners.remove(cloudStorageListener);
    }

    public int getUnsynchronizedSize() {
        return cloudDB.getUnsynchronized().size();
    }

    public Set<Payload> getPendingChanges() {
        return cloudDB.getChanged();
    }

    public Payload getParent(Payload payload) {
        return cloudDB.getParent(payload);
    }

    /**
     * Finds the payload's parent, loads the parent's sequence and searches it by payload equality;
     * returns null when there is no parent, no stored document, or no match.
     */
    public Node getNode(Payload payload) {
        Payload parent = getParent(payload);
        if (parent == null)
            return null;
        List<Node> sequence = getSequence(parent);
        if (sequence == null)
            return null;
        for (Node node : sequence) {
            if (node.getPayload().equals(payload))
                return node;
        }
        return null;
    }

    /**
     * A new document is not stored here; callers must save it themselves.
     */
    private DiffSyncDoc getOrCreateDoc(Payload payload) {
        DiffSyncDoc doc = cloudDB.getDocument(payload);
        return doc == null ? new DiffSyncDoc() : doc;
    }

    /**
     * Returns null when no document is stored, which differs from an existing document with an
     * empty sequence.
     */
    public List<Node> getSequence(Payload payload) {
        DiffSyncDoc doc;
        synchronized (this) {
            doc = cloudDB.getDocument(payload);
        }
        return doc == null ? null : doc.getMain();
    }

    /**
     * Replaces the whole main sequence, creating the document if needed, and returns whether the
     * database write succeeded.
     */
    public boolean setSequence(Payload payload, List<Node> nodes) {
        synchronized (this) {
            long startTime = System.currentTimeMillis();
            DiffSyncDoc doc = getOrCreateDoc(payload);
            doc.setMain(nodes);
            boolean result = cloudDB.setDocument(payload, doc);
            long setSequenceTime = System.currentTimeMillis() - startTime;
            Logger.loge(CloudStorage.class, "setSequence time: " + setSequenceTime);
            return result;
        }
    }

    /**
     * Adds the node through DiffSyncDoc.add and persists the document, creating it first if none
     * is stored.
     */
    public boolean insert(Payload payload, Node node) {
        synchronized (this) {
            DiffSyncDoc doc = getOrCreateDoc(payload);
            doc.add(node);
            return save(payload, doc);
        }
    }

    private boolean save(Payload payload, DiffSyncDoc doc) {
        return cloudDB.setDocument(payload, doc);
    }

    public boolean delete(Payload payload, int index) {
        synchronized (this) {
            DiffSyncDoc doc = getOrCreateDoc(payload);
            // Indexes outside [0, size) fail without writing; with 3 nodes, index 3 returns false.
            if (index < 0 || index >= doc.size()) {
                return false;
            }
            doc.remove(index);
            return cloudDB.setDocument(payload, doc);
        }
    }

    private boolean touch(Set<Payload> payloads) {
        synchronized (this) {
            // Its return value decides whether sync() goes on to a pass or clears isSyncing.
            return cloudDB.markForSync(payloads);
        }
    }

    public synchronized void sync() {
        // Set on the caller's thread before the work is queued, so isSyncing reads true at once.
        isSyncing = true;
        service.execute(new Runnable() {
            @Override
            public void run() {
                if (touch(new HashSet<>(roots))) {
                    performSync();
                } else {
                    isSyncing = false;
                }
            }
        });
    }

    /**
     * Migrated payloads are ignored and not marked for sync when they appear in received changes.
     */
    public void setMigrated(Collection<Payload> migratedRoots) {
        cloudDB.setIgnoredPayloads(migratedRoots);
    }

    /**
     * Queues another pass without re-marking the roots; messageReceived uses it after each patch
     * so syncing continues until nothing is unsynchronized.
     */
    private void syncImpl() {
        service.execute(new Runnable() {
            @Override
            public void run() {
                performSync();
            }
        });
    }

    private void performSync() {
        if (userId.equals("")) {
            isSyncing = false;
            return;
        }

        // When not connected the pass only starts a connection; onConnected later calls
        // performSync again.
        if (!client.isConnected()) {
            // The client instance is refreshed first because setUserId or traverse may have
            // changed it.
            client.setClientInstance(cloudDB.getClientInstance());
            client.connect();
            return;
        }
        long timeStart = System.currentTimeMillis();
        Set<Payload> unsyncPayloads;
        int counter = 0;
        synchronized (this) {
            // populate changed to unsynchronized set
            Set<Payload> changed = new HashSet<>(cloudDB.getChanged());
            for (Payload changedPayload : changed) {
                DiffSyncDoc doc = cloudDB.getDocument(changedPayload);
                if (doc != null) {
                    doc.diff();
                    cloudDB.setDocument(changedPayload, doc);
                }
            }
            Set<Payload> unsynchronized = cloudDB.getUnsynchronized();
            // Payloads marked unsynchronized but with no local entry are taken first, at most 20
            // of them.
            unsyncPayloads = getMissingFromLocalDB(unsynchronized);

            /**
             * filter children documents since parent will contain changes from them
             */
            if (unsyncPayloads.size() < MAX_PENDING_UPDATES) {
                // Only when fewer than 20 were missing is the batch replaced by the leaves of the
                // whole unsynchronized set; with 5 missing the leaves are sent, with 20 missing
                // only those 20.
                unsyncPayloads = filterLeafs(unsynchronized);
            }
            // With nothing to send: no listeners means a plain return; otherwise either the
            // globals children are marked, for a newly logged user, or onSyncFinished(true) fires,
            // and the socket is disconnected.
            if (unsyncPayloads.isEmpty()) {
                if (cloudStorageListeners.isEmpty()) {
                    return;
                }

                for (CloudStorageListener cloudStorageListener : cloudStorageListeners) {
                    if (newlyLoggedUser) {
                        markDedicatedPayloadsForSync();
                    } else
                        cloudStorageListener.onSyncFinished(true);
                    client.disconnect();
                }
                return;
            }
        }

        for (Payload payload : unsyncPayloads) {
            Long syncFailedRetrySyncTime = payloadToRetrySyncTime.get(new String(payload.getContent()));
            // A payload is sent if it was never sent, or if its retry time has passed.
            if (syncFailedRetrySyncTime == null || timeStart >= syncFailedRetrySyncTime) {
                DiffSyncEdits shadow = null;
                DiffSyncDoc doc = cloudDB.getDocument(payload);
                // A payload with no local document is sent as a fresh empty document together with
                // its shadow edits; otherwise the shadow stays null.
                if (doc == null) {
                    doc = new DiffSyncDoc();
                    shadow = doc.getShadowAsEdits();
                }

                final DiffSyncEdits edits = doc.getPendingEdits();
                // The retry time is recorded only when sendSync reports success.
                if (client.sendSync(payload, edits, shadow)) {
                    payloadToRetrySyncTime.put(new String(payload.getContent()), timeStart + DEFAULT_RETRY_TIME);
                }
            }

            // The counter also counts payloads skipped for their retry time, so at most 20
            // payloads are examined per pass.
            if (++counter >= MAX_PENDING_UPDATES) {
                break;
            }
        }
    }

    /**
     * Marks the payload of each child of Roots.GLOBALS_ROOT for sync; the flag is cleared even
     * when that root has no document.
     */
    private void markDedicatedPayloadsForSync() {

        List<Node> childrenRoots = getSequence(Roots.GLOBALS_ROOT);
        Set<Payload> toSync = new HashSet<>();
        if (childrenRoots != null) {
            for (Node node : childrenRoots) {
                toSync.add(node.getPayload());
            }
            cloudDB.markForSync(toSync);
        }

        newlyLoggedUser = false;
    }

    /**
     * For each payload, walks up through its parents and removes each ancestor found in the set.
     * Example: C's parent is B, B's parent is A, and A's parent is root R, with the set {A, B, C}.
     * Starting from C, B and then A are removed; R is not in the set, so the walk stops and {C}
     * remains.
     */
    private Set<Payload> filterLeafs(Set<Payload> unsyncPayloads) {
        Set<Payload> leafes = new HashSet<>(unsyncPayloads);
        for (Payload payload : unsyncPayloads) {
            Payload parent = payload;
            while (true) {
                // A configured root has no parent worth checking, so the walk ends there; it also
                // ends at a null parent.
                if (roots.contains(parent)) {
                    // no parent to further check
                    break;
                } else {
                    parent = cloudDB.getParent(parent);
                }
                if (parent == null) {
                    break;
                }
                // The walk stops at the first ancestor not in the set, so ancestors above that gap
                // stay in the result.
                if (!leafes.remove(parent)) {
                    break;
                }
            }
        }
        return leafes;
    }

    /**
     * Collects payloads for which cloudDB.exist is false, stopping once 20 are found.
     */
    private Set<Payload> getMissingFromLocalDB(Set<Payload> unsynchronized) {
        Set<Payload> dataToRetrieve = new HashSet<>(MAX_PENDING_UPDATES);
        // check what we don't have to increase chances to retrieve real data
        for (Payload payload : unsynchronized) {
            if (!cloudDB.exist(payload)) {
                dataToRetrieve.add(payload);
            }
            if (dataToRetrieve.size() >= MAX_PENDING_UPDATES) {
                break;
            }
        }
        return dataToRetrieve;
    }

    @Override
    public void messageReceived(ClientWebSocket client, SyncCommand syncCommand) {
        Payload parentPayload = syncCommand.getParentPayload();
        DiffSyncEdits edits = syncCommand.getEdits();
        long count = edits.getCount();
        Logger.logi(CloudStorage.class, "messageReceived / edits.count: " + count);
        DiffSyncEdits shadow = syncCommand.getShadowEdits();
        // A shadow sent by the server is only logged and never applied.
        if (shadow != null) {
            Logger.loge(CloudStorage.class, "messageReceived SyncCommand Server should not send shadow!");
        }
        List<NodeEdit> changeList = new ArrayList<>();
        DiffSyncDoc doc;
        synchronized (this) {
            doc = getOrCreateDoc(parentPayload);
            // Applies the server edits to the stored or fresh document and fills changeList with
            // the resulting node changes.
            doc.patchAndReturnChanges(edits, changeList);
            // If the save fails, nothing is notified, marked or scheduled, and the retry entry is
            // kept.
            if (!cloudDB.setDocument(parentPayload, doc)) {
                return;
            }

            notifySyncStarted(parentPayload, changeList);
            // Payloads referenced by the changes, except ignored (migrated) ones, are marked for
            // sync so later passes fetch their own documents.
            Set<Payload> syncPayloads = getSyncPayloads(changeList);
            touch(syncPayloads);

            // Clearing the entry lets this payload be sent again in the very next pass.
            payloadToRetrySyncTime.remove(new String(parentPayload.getContent()));
            // The second argument is the parent of parentPayload only when there were changes and
            // the document's first node has nodeType "layer"; otherwise it is null.
            notifySequenceSynced(parentPayload, !changeList.isEmpty() && isInvalidationNeeded(doc) ? getParent(parentPayload) : null, changeList);
            syncImpl();
        }
    }

    private boolean isInvalidationNeeded(DiffSyncDoc doc) {
        // Reads the nodeType attribute of the document's first node.
        return "layer".equals(doc.getFirstNode().getAttribute("nodeType"));
    }

    private Set<Payload> getSyncPayloads(List<NodeEdit> changeList) {
        Set<Payload> payloads = new HashSet<>();
        for (NodeEdit nodeEdit : changeList) {
            Payload payload = nodeEdit.getPayloadForSync();
            if (payload != null && !cloudDB.isIgnored(payload)) {
                payloads.add(payload);
            }
        }
        return payloads;
    }

    private void notifySyncStarted(Payload parentPayload, List<NodeEdit> changeList) {
        if (cloudStorageListeners.isEmpty())
            return;
        for (CloudStorageListener cloudStorageListener : cloudStorageListeners) {
            cloudStorageListener.onSyncStarted(parentPayload, changeList);
        }
    }

    private void notifySequenceSynced(Payload parentPayload, Payload parentOfLayerParent, List<NodeEdit> changeList) {
        if (cloudStorageListeners.isEmpty())
            return;
        for (CloudStorageListener cloudStorageListener : cloudStorageListeners) {
            cloudStorageListener.onSequenceSynced(parentPayload, parentOfLayerParent, changeList);
        }
    }

    @Override
    public void messageReceived(ClientWebSocket client, SyncFailedCommand syncFailedCommand) {
        long startTime = System.currentTimeMillis();
        Payload parentPayload = syncFailedCommand.getParentPayload();
        SyncFailedCommand.Reason reason = syncFailedCommand.getReason();
        // A command without a reason is logged and dropped.
        if (reason == null) {
            Logger.loge(CloudStorage.class, "messageReceived SyncFailedCommand command illegal reason in command");
            return;
        }

        DiffSyncEdits shadow;
        DiffSyncDoc doc;
        // Only SHADOW_NOT_FOUND is handled; any other reason does nothing.
        if (reason == SyncFailedCommand.Reason.SHADOW_NOT_FOUND) {
            synchronized (this) {
                doc = cloudDB.getDocument(parentPayload);
                // With no local document, a fresh one supplies the shadow and is not stored.
                // Otherwise the document rolls back to its backup shadow, exports that shadow,
                // rediffs main against it to rebuild the pending edits, and is saved.
                if (doc == null) {
                    doc = new DiffSyncDoc();
                    shadow = doc.getShadowAsEdits();
                } else {
                    doc.rollbackToBackupShadow();
                    shadow = doc.getShadowAsEdits();
                    doc.diff();
                    cloudDB.setDocument(parentPayload, doc);
                }

            }
            Logger.logi(CloudStorage.class, "SyncFailed.SHADOW_NOT_FOUND");
            // Sent outside the lock with the shadow attached; success starts the 30-second
            // throttle for this payload.
            if (client.sendSync(parentPayload, doc.getPendingEdits(), shadow)) {
                payloadToRetrySyncTime.put(new String(parentPayload.getContent()), System.currentTimeMillis() + DEFAULT_RETRY_TIME);
            }
            long elapsedTime = System.currentTimeMillis() - startTime;
            Logger.loge(CloudStorage.class, "SyncFailedCommand time: " + elapsedTime);
        }
    }

    @Override
    public void messageReceived(ClientWebSocket client, SequenceUpdatedCommand sequenceUpdatedCommand) {
        // not handling it for now
        Logger.logi(CloudStorage.class, "messageReceived SequenceUpdatedCommand");
    }

    @Override
    public void onConnected(ClientWebSocket client) {
        Logger.logi(CloudStorage.class, "onConnected");
        // performSync below runs only when at least one listener is registered.
        isSyncing = true;

        if (cloudStorageListeners.isEmpty())
            return;
        for (CloudStorageListener cloudStorageListener : cloudStorageListeners) {
            cloudStorageListener.onConnected();
        }
        performSync();
    }

    @Override
    public void onDisconnected(ClientWebSocket client, boolean closedByRemote) {
        Logger.logi(CloudStorage.class, "onDisconnected");
        isSyncing = false;

        if (cloudStorageListeners.isEmpty())
            return;
        // onSyncFinished(false) fires before onDisconnected, and only while unsynchronized
        // payloads remain.
        if (!cloudDB.getUnsynchronized().isEmpty()) {
            for (CloudStorageListener cloudStorageListener : cloudStorageListeners) {
                cloudStorageListener.onSyncFinished(false);
            }
        }
        for (CloudStorageListener cloudStorageListener : cloudStorageListeners) {
            cloudStorageListener.onDisconnected(closedByRemote);
        }
    }

    @Override
    public void onError(Exception exception) {
        if (cloudStorageListeners.isEmpty())
            return;

        boolean userNotAuthorized = false;
        // A handshake rejected with status 403 is reported as onUserNotAuthorized; every other
        // exception goes to onError.
        if (exception instanceof OpeningHandshakeException) {
            OpeningHandshakeException openingHandshakeException = (OpeningHandshakeException) exception;
            if (openingHandshakeException.getStatusLine().getStatusCode() == ERROR_CODE_FORBIDDEN) {
                userNotAuthorized = true;
            }
        }
        for (CloudStorageListener cloudStorageListener : cloudStorageListeners) {
            if (userNotAuthorized) {
                cloudStorageListener.onUserNotAuthorized();
            } else {
                cloudStorageListener.onError(exception);
            }
        }
    }

    /**
     * Rewrites every document reachable from each root. The &= keeps visiting the remaining roots
     * after a failure. The database's client instance is changed and handed to the socket only if
     * every write succeeded.
     */
    public boolean traverse() {
        boolean result = true;
        for (Payload root : roots) {
            result &= downwardPass(root);
        }
        Logger.logi(CloudStorage.class, "traverse finish: " + result);
        if (result) {
            cloudDB.changeClientInstance();
            client.setClientInstance(cloudDB.getClientInstance());
        }
        return result;
    }

    private boolean downwardPass(Payload payload) {
        // DATA payloads are leaves with no document, and a missing document counts as success, so
        // neither fails the pass.
        if (payload.getType() == Payload.Type.DATA) {
            return true;
        }
        Logger.logi(CloudStorage.class, "downwardPass payload: " + payload.getBase64EncodedData());
        DiffSyncDoc doc = cloudDB.getDocument(payload);
        if (doc == null) {
            return true;
        }
        // Clears the backup shadow before saving, then recurses into the payload of each node in
        // the main sequence.
        doc.setBackupShadow(new ArrayList<Node>());
        boolean result = cloudDB.setDocument(payload, doc, true);
        List<Node> nodes = doc.getMain();
        for (Node node : nodes) {
            result &= downwardPass(node.getPayload());
        }
        return result;
    }

    public void disconnect() {
        client.disconnect();
    }
}
