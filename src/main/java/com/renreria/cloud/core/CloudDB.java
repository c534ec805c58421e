package com.renreria.cloud.core;

import com.renreria.cloud.diffsync.DiffSyncDoc;
import com.renreria.cloud.models.Payload;
import com.renreria.cloud.utils.CloudUtils;
import com.renreria.cloud.utils.Logger;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * This class is a wrapper of levelDB. It manages collections(changed and unsynchronized).
 *
 */
class CloudDB {
    private final List<Payload> roots;
    private final String dbPath;
    private final Schema1_0 schema1_0 = new Schema1_0();
    private final Schema1_1 schema1_1 = new Schema1_1();
    private DataLocalPersistence localPersistence;
    private PayloadCollection unsyncedCollection;
    private PayloadCollection changedCollection;
    private Set<Payload> ignoredCollection;
    private boolean dbInitialized;
    private String userId;

    /**
     * roots are their own parents and may own a document without being unique. The list is held as
     * given, not copied.
     */
    CloudDB(List<Payload> roots, String dbPath) {
        this.roots = roots;
        this.dbPath = dbPath;
    }

    void setUserId(String userId) {
        // Reopens storage only when the id actually changes. userId must be non-null, since it is
        // dereferenced below.
        if (this.userId == null || !this.userId.equals(userId)) {
            // close current local persistence
            if (localPersistence != null) {
                localPersistence.close();
            }
            this.userId = userId;

            // all invalid characters in filenames are encoded.
            // moreover if userId is empty it becomes "_"
            final String filename = CloudUtils.encodeFilename(userId.equals("") ? "_" : userId);

            File dbDir = new File(this.dbPath);
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }

            // A directory named "_" is where an empty user id is stored. If the current user has
            // no directory yet, that one is adopted by renaming instead of being discarded.
            File tmpFile = new File(dbDir.getAbsolutePath() + File.separator + "_");
            final File cloudDbDir = new File(dbDir.getAbsolutePath() + File.separator + filename);

            // if there is an outdated state directory, than move it to the right place
            if (!cloudDbDir.equals(tmpFile) && tmpFile.exists() && !cloudDbDir.exists()) {
                CloudUtils.moveDirectory(tmpFile, cloudDbDir);
            }

            // delete all DB-s except of the current
            for (String fs : dbDir.list()) {
                File ff = new File(dbDir.getAbsolutePath() + File.separator + fs);
                if (!ff.getName().equals(filename) && ff.exists() && ff.isDirectory()) {
                    CloudUtils.deleteDirectory(ff);
                }
            }

            String cloudDbName = CloudUtils.getCloudDbName(cloudDbDir.getAbsolutePath());
            localPersistence = new DataLocalPersistence(cloudDbName);

            // Forces lazyInit to rerun the migration and client-instance checks and to rebuild the
            // collections against the newly opened store.
            dbInitialized = false;
        }
    }

    void changeClientInstance() {
        String cUUID = UUID.randomUUID().toString();
        // Overwrites any existing id, so each call gives this database a new client identity.
        localPersistence.put(schema1_1.keys.CLIENT_INSTANCE_KEY, cUUID.getBytes(Charset.forName("UTF-8")));
    }

    String getClientInstance() {
        byte[] clientInstance = localPersistence.get(schema1_1.keys.CLIENT_INSTANCE_KEY);
        if (clientInstance != null) {
            return new String(clientInstance, Charset.forName("UTF-8"));
        }

        return null;
    }

    Payload getParent(Payload key) {
        lazyInit();
        // Returns null when no child-to-parent relation has been stored for a non-root key.
        if (roots.contains(key)) {
            return key;
        }
        byte[] root = localPersistence.get(getChildToParentRelationKey(key));
        return (root != null) ? new Payload(root) : null;
    }

    void setIgnoredPayloads(Collection<Payload> ignoredList) {
        lazyInit();
        // The ignored set lives only in memory. lazyInit recreates it empty, so it must be set
        // again after every user change.
        ignoredCollection.addAll(ignoredList);
        if (unsyncedCollection != null) {
            unsyncedCollection.get().removeAll(ignoredList);
        }
    }

    boolean isIgnored(Payload payload) {
        lazyInit();
        return ignoredCollection.contains(payload);
    }

    // User interaction marks a payload for sync.
    boolean markForSync(Set<Payload> keys) {
        lazyInit();

        // Ignored payloads are dropped before they reach the unsynced collection.
        Set<Payload> filteredKeys = new HashSet<>();
        for (Payload k : keys) {
            if (!ignoredCollection.contains(k)) {
                filteredKeys.add(k);
            }
        }

        return unsyncedCollection.add(filteredKeys);
    }

    boolean exist(Payload payload) {
        lazyInit();
        return localPersistence.exist(payload.getEncodedData());
    }

    // Returns the payloads that has local changes.
    Set<Payload> getChanged() {
        lazyInit();
        return changedCollection.get();
    }

    Set<Payload> getUnsynchronized() {
        lazyInit();
        return unsyncedCollection.get();
    }

    // Returns a sequence for the given payload.
    DiffSyncDoc getDocument(Payload key) {
        lazyInit();
        // Only roots or unique payloads may own a document. Any other key is rejected with null,
        // without a lookup.
        if (!roots.contains(key) && !key.isUnique()) {
            Logger.loge(CloudDB.class, "The provided key is a not an unique payload. It cannot be a parent of a sequence!");
            return null;
        }
        byte[] data = localPersistence.get(getDocKey(key.getEncodedData()));
        if (data != null) {
            return new DiffSyncDoc(data);
        }
        return null;
    }

    // Add/Update sequence.
    boolean setDocument(Payload key, DiffSyncDoc value) {
        return setDocument(key, value, false);
    }

    // Add/Update sequence.
    boolean setDocument(Payload key, DiffSyncDoc value, boolean markForSync) {
        lazyInit();

        if (!roots.contains(key) && !key.isUnique()) {
            Logger.loge(CloudDB.class, "CloudDB.get(): The provided key is a not an unique payload. It cannot be a parent of a sequence!");
            return false;
        }

        // The key must already be a root or a registered child. This rejects documents that would
        // be detached from every root.
        if (getParent(key) == null) {
            Logger.loge(CloudDB.class, "The provided key is not a root sub-child!");
            return false;
        }

        // remove not needed duplications from value
        value.removeDuplications();

        List<Payload> addedChildren = new ArrayList<>();
        List<Payload> removedChildren = new ArrayList<>();

        // detect added and removed children
        getAddedAndRemovedUnique(key, value, addedChildren, removedChildren);

        // double check if some node works with same key
        for (Payload addedId : addedChildren) {

            // check if the child has a parent other the current key. This is only possible for a serious BUG
            // instead of throwing an exception simply we return false
            Payload parentId = getParent(addedId);
            if (parentId != null && !parentId.equals(key)) {
                Logger.loge(CloudDB.class, "Trying to add child " + addedId.toString() + " to "
                        + key.toString() + " , but it is already a child of " + parentId.toString() + "!");
                return false;
            }
        }

        // Relations, cascade deletes, the document and both collection updates go into one batch.
        // They are committed together or not at all.
        WriteBatch batch = new WriteBatch();

        // add/update added payloads
        for (Payload addedId : addedChildren) {
            batch.put(getChildToParentRelationKey(addedId), key.getEncodedData());
        }

        // do a cascade remove on removed collections
        List<Payload> removedCascadeIds = cascade(removedChildren);

        // remove relationships
        for (Payload removedCascadeId : removedCascadeIds) {
            batch.delete(getChildToParentRelationKey(removedCascadeId));
        }

        // remove the tree
        for (Payload removedCascadeId : removedCascadeIds) {
            batch.delete(getDocKey(removedCascadeId.getEncodedData()));
        }

        // add/update the current document content
        batch.put(getDocKey(key.getEncodedData()), value.encode());

        // do not send empty array
        boolean hasEdits = value.getPendingEdits().getCount() > 0;
        // A key is listed as unsynced only while it has pending edits. Cascaded removals are
        // dropped from the collection too.
        unsyncedCollection.fillUpdateOp(batch, key, hasEdits, removedCascadeIds);

        // update changed collection
        boolean isChanged = !value.shadowSameAsMain() || markForSync;
        changedCollection.fillUpdateOp(batch, key, isChanged, removedCascadeIds);

        boolean updated = localPersistence.updateBatch(batch.getWriteBatchHandle());
        batch.release();
        if (!updated) {
            // something went wrong so clear collections to stop further sync
            unsyncedCollection.clear();
            changedCollection.clear();
        }

        return updated;
    }

    /**
     * From {@code childrenDoc} extracts the list of unique elements which do not have duplications. Then
     * these elements are compared with elements from {@code parent.getDoc()}.
     *
     * @param key                  payload
     * @param childrenDoc          doc
     * @param outAddedChildren     Elements from {@code childrenDoc} which are not present in
     *                             {@code parent.getDoc()}. Found duplications are included here.
     * @param outRemovedChildren   Elements from {@code parent.getDoc()} which are not present in
     *                             {@code childrenDoc}.
     */
    private void getAddedAndRemovedUnique(Payload key, DiffSyncDoc childrenDoc, List<Payload> outAddedChildren,
                                          List<Payload> outRemovedChildren) {
        DiffSyncDoc currentDoc = getDocument(key);
        if (currentDoc == null) {
            currentDoc = new DiffSyncDoc();
        }

        // Example: current children [A, B] and new children [B, C] give added [C] and removed [A].
        // Only the first match is taken out of the added list, so a duplicate in the new doc stays
        // in added.
        if (childrenDoc.size() != 0) {
            childrenDoc.getUniquePayloads(outAddedChildren);
        }

        ArrayList<Payload> currentChildren = new ArrayList<>();
        if (currentDoc.size() != 0) {
            currentDoc.getUniquePayloads(currentChildren);
        }

        // With no current children, nothing is compared and the removed list stays empty.
        if (currentChildren.size() == 0) {
            return;
        }

        for (Payload key1 : currentChildren) {
            int idx = outAddedChildren.indexOf(key1);
            if (idx != -1) {
                outAddedChildren.remove(idx);
            } else {
                outRemovedChildren.add(key1);
            }
        }

        currentChildren.clear();
    }

    /**
     * For each {@code keys} gets the tree. The elements of these trees are also added to the result.
     *
     * @param keys Array of keys which tree is needed.
     * @return The resulted list will contain {@code keys} + all nodes from all trees.
     */
    private List<Payload> cascade(List<Payload> keys) {

        // Example: removing [A], where A's doc holds B and B's doc holds C, yields [A, B, C].
        // Non-unique keys stay in the result but are not descended into.
        List<Payload> resultCollection = new ArrayList<>(keys);

        for (Payload key : keys) {
            if (!key.isUnique()) {
                continue;
            }

            DiffSyncDoc children = getDocument(key);
            if (children != null) {
                ArrayList<Payload> adds = new ArrayList<>();
                children.getUniquePayloads(adds);
                resultCollection.addAll(cascade(adds));
            }
        }

        return resultCollection;
    }

    private void lazyInit() {
        // Migration must run before the client-instance check and before the collections are
        // built. Migration replaces localPersistence and copies the old client instance.
        synchronized (this) {
            if (!dbInitialized) {
                checkMigration();
                checkClientInstance();

                unsyncedCollection = new PayloadCollection(localPersistence, schema1_1.prefix.UNSYNCED_COLLECTION);
                changedCollection = new PayloadCollection(localPersistence, schema1_1.prefix.CHANGED_COLLECTION);
                ignoredCollection = new HashSet<>();
                dbInitialized = true;
            }
        }
    }

    private void checkMigration() {
        // check for migration
        if (!isMigrated()) {
            Logger.loge(CloudDB.class, "start migration");
            long st = System.currentTimeMillis();
            migrateDB();
            long et = System.currentTimeMillis();
            Logger.loge(CloudDB.class, "migration finished for: " + (et - st));
        }
    }

    private boolean isMigrated() {
        // The version key exists only in a completed migrated store, because it is written last.
        return localPersistence.exist(schema1_1.keys.DB_VESION_KEY);
    }

    private void migrateDB() {
        final String currentUID = CloudUtils.encodeFilename(userId.equals("") ? "_" : userId);
        final File cloudDbDir = new File(dbPath + File.separator + currentUID);
        final File tmpDir = new File(dbPath + File.separator + currentUID + "_migration");
        final File backCloudDbDir = new File(dbPath + File.separator + currentUID + "_migration_done");

        // the goal here is to not be necessary to destroy everything in case of crash during migration
        // so the best way is to have the migrated db in tmp folder and in case of successful migration
        // to delete the old db and rename tmp db to be a current one
        if (!backCloudDbDir.exists()) {
            // even though it is not likely to have tmp folder exist, but to be sure :)
            if (tmpDir.exists()) {
                CloudUtils.deleteDirectory(tmpDir);
            }

            DataLocalPersistence tmpPersistence = new DataLocalPersistence(tmpDir.getAbsolutePath());

            LevelDBIterator it = localPersistence.iterator();
            for (it.seekToFirst(); it.isValid(); it.next()) {
                byte[] key = it.key();
                // The 1.0 client-instance key has the same bytes as the 1.1 key, so it is copied
                // unchanged.
                if (Arrays.equals(key, schema1_0.keys.CLIENT_INSTANCE)) {
                    tmpPersistence.put(key, it.value());
                } else if (Arrays.equals(key, schema1_0.keys.UNSYNCED_COLLECTION)) {
                    expandCollection(tmpPersistence, it.value(), schema1_1.prefix.UNSYNCED_COLLECTION);
                } else if (Arrays.equals(key, schema1_0.keys.CHANGED_COLLECTION)) {
                    expandCollection(tmpPersistence, it.value(), schema1_1.prefix.CHANGED_COLLECTION);
                } else if (Utils.checkBytes(key, schema1_0.prefix.CHILD_TO_PARENT_RELATION)) {
                    byte[] data = Arrays.copyOfRange(key,
                            schema1_0.prefix.CHILD_TO_PARENT_RELATION.length, key.length);
                    // Only relation keys with a 16-byte payload are carried over, typed as
                    // SEQUENCE. Any other length is dropped.
                    if (data.length == 16) {
                        Payload payload = new Payload(data, Payload.Type.SEQUENCE);
                        tmpPersistence.put(
                                Utils.getKey(schema1_1.prefix.CHILD_TO_PARENT_RELATION, payload.getEncodedData()),
                                it.value()
                        );
                    }
                } else if ((new Payload(key)).isUnique()) {
                    tmpPersistence.put(getDocKey(key), it.value());
                }
            }
            // release all keys
            it.close();

            // important!!!!
            // this key guards if the migration is already proceeded
            tmpPersistence.put(schema1_1.keys.DB_VESION_KEY, schema1_1.DB_VERSION);
            tmpPersistence.close();

            // backup the tmp migrated db
            if (backCloudDbDir.exists()) {
                backCloudDbDir.delete();
            }
            // The rename happens only after the temporary store is closed. A failed rename aborts
            // with an exception and leaves the old db untouched.
            boolean backTmpRename = tmpDir.renameTo(backCloudDbDir);
            if (!backTmpRename) {
                throw new RuntimeException("Failed to rename folder");
            }
        }

        // delete the old db
        String dbPath = cloudDbDir.getAbsolutePath();
        // The old store is destroyed and closed before its directory is replaced. A failed rename
        // after this point leaves localPersistence null.
        localPersistence.destroy(dbPath);
        localPersistence.close();
        localPersistence = null;
        CloudUtils.deleteDirectory(cloudDbDir);

        // restore tmp backup migrated db to be a current db
        boolean cloudDbRename = backCloudDbDir.renameTo(cloudDbDir);
        if (!cloudDbRename) {
            throw new RuntimeException("Failed to rename folder");
        }

        dbPath = cloudDbDir.getAbsolutePath();
        localPersistence = new DataLocalPersistence(dbPath);
    }

    private byte[] getDocKey(byte[] value) {
        return Utils.getKey(schema1_1.prefix.DOC, value);
    }

    private byte[] getChildToParentRelationKey(Payload key) {
        return Utils.getKey(schema1_1.prefix.CHILD_TO_PARENT_RELATION, key.getEncodedData());
    }

    private void expandCollection(DataLocalPersistence tmpPersistence, byte[] data, byte[] newPrefix) {
        // A 1.0 collection stored one encoded list under a single key. In 1.1 each member becomes
        // its own prefixed key with a constant marker value.
        List<Payload> newData = Payload.decodeSequence(data);
        for (Payload payload : newData) {
            tmpPersistence.put(
                    Utils.getKey(newPrefix, payload.getEncodedData()),
                    schema1_1.KEY_COLLECTION_VALUE
            );
        }
    }

    /**
     * Checks to see if a unique instance Id exists. If it doesn't then a new one is generated.
     */
    private void checkClientInstance() {
        // Runs on every lazy init, so an existing id survives restarts and migration.
        if (getClientInstance() == null) {
            String cUUID = UUID.randomUUID().toString();
            localPersistence.put(schema1_1.keys.CLIENT_INSTANCE_KEY, cUUID.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * Key layout of the 1.0 store, used only to read it during migration.
     */
    private class Schema1_0 {
        final Keys keys = new Keys();
        final Prefix prefix = new Prefix();

        private class Prefix {
            //used to get the parent of a child
            private final byte[] CHILD_TO_PARENT_RELATION =
                    "__child_to_parent__".getBytes(Charset.forName("UTF-8"));
        }

        private class Keys {
            // keys which are not unique(only for internal use)
            private final byte[] UNSYNCED_COLLECTION = "__unsynced__".getBytes(Charset.forName("UTF-8"));
            private final byte[] CHANGED_COLLECTION = "__changed__".getBytes(Charset.forName("UTF-8"));
            private final byte[] CLIENT_INSTANCE = "__db_uid__".getBytes(Charset.forName("UTF-8"));
        }
    }

    /**
     * Key layout written by this class. Changing any of these bytes orphans data in existing
     * stores.
     */
    private class Schema1_1 {
        final static String DB_VERSION_STR = "1.1";
        // [key: *, value: DB_VERSION]
        final byte[] DB_VERSION = DB_VERSION_STR.getBytes(Charset.forName("UTF-8"));
        final byte[] KEY_COLLECTION_VALUE = "1".getBytes(Charset.forName("UTF-8"));
        final Prefix prefix = new Prefix();
        final Keys keys = new Keys();

        private class Prefix {
            //used to get the parent of a child
            // [key: CHILD_TO_PARENT_RELATION+'_'+uniqueKey, value: key]
            private final byte[] CHILD_TO_PARENT_RELATION = "__child_to_parent__".getBytes(Charset.forName("UTF-8"));

            // [key: UNSYNCED_COLLECTION+'_'+key, value: CollectionKey]
            private final byte[] UNSYNCED_COLLECTION = "__unsynced__".getBytes(Charset.forName("UTF-8"));

            // [key: CHANGED_COLLECTION+'_'+key, value: CollectionKey]
            private final byte[] CHANGED_COLLECTION = "__changed__".getBytes(Charset.forName("UTF-8"));

            // [key: DOC+'_'+uniqueKey, value: DiffSyncDoc]
            private final byte[] DOC = "__doc__".getBytes(Charset.forName("UTF-8"));
        }

        private class Keys {
            private final byte[] CLIENT_INSTANCE_KEY = "__db_uid__".getBytes(Charset.forName("UTF-8"));

            // [key: *, value: DB_VERSION]
            private final byte[] DB_VESION_KEY = "__db_ver__".getBytes(Charset.forName("UTF-8"));
        }
    }
}
