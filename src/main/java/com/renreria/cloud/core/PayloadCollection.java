/*
 * Persists a set of payloads in DataLocalPersistence as keys made of prefix plus the encoded
 * payload, with a lazily loaded HashSet mirror. get() builds the mirror on first use by scanning
 * the prefix. add and fillUpdateOp update the mirror only when it is already loaded, so an
 * unloaded mirror is rebuilt from storage later. clear() drops only the mirror, not stored keys.
 * fillUpdateOp only queues operations, so the caller must apply the batch.
 */
package com.renreria.cloud.core;

import com.renreria.cloud.models.Payload;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PayloadCollection {

    private HashSet<Payload> collection;
    /**
     * The stored value is constant; membership is the presence of the key.
     */
    private final byte[] KEY_COLLECTION_VALUE = "1".getBytes(Charset.forName("UTF-8"));
    private final DataLocalPersistence db;
    private final byte[] prefix;

    PayloadCollection(DataLocalPersistence db, byte[] prefix) {
        this.db = db;
        this.prefix = prefix;
    }

    public HashSet<Payload> get() {
        if (collection == null) {
            loadCollection();
        }
        return collection;
    }

    public void clear() {
        if (collection != null) {
            collection.clear();
            collection = null;
        }
    }

    public boolean add(Set<Payload> payloads) {
        WriteBatch batch = new WriteBatch();
        for (Payload payload : payloads) {
            byte[] key = Utils.getKey(prefix, payload.getEncodedData());
            batch.put(key, KEY_COLLECTION_VALUE);
            if (collection != null) {
                collection.add(payload);
            }
        }
        boolean result = db.updateBatch(batch.getWriteBatchHandle());
        // The batch is released after it is applied, whatever the result.
        batch.release();
        return result;
    }

    void fillUpdateOp(WriteBatch batch, Payload parentPayload, boolean isChanged, List<Payload> toDelete) {
        byte[] parentKey = Utils.getKey(prefix, parentPayload.getEncodedData());
        // isChanged true records the parent and false removes it; toDelete payloads are removed in
        // either case.
        if (isChanged) {
            batch.put(parentKey, KEY_COLLECTION_VALUE);
            if (collection != null) {
                collection.add(parentPayload);
            }
        }
        if (!isChanged) {
            batch.delete(parentKey);
            if (collection != null) {
                collection.remove(parentPayload);
            }
        }
        for (Payload payload : toDelete) {
            batch.delete(Utils.getKey(prefix, payload.getEncodedData()));
            if (collection != null) {
                collection.remove(payload);
            }
        }
    }

    private void loadCollection() {
        collection = new HashSet<>();
        LevelDBIterator iterator = db.iterator();
        if (iterator == null) {
            return;
        }
        iterator.seek(prefix);
        // Scanning starts at the prefix and stops at the first key without it, relying on the
        // store's sorted key order.
        while (iterator.isValid() && Utils.checkBytes(iterator.key(), prefix)) {
            byte[] payloadEncodedData = getPayloadEncodedData(iterator.key());
            if (payloadEncodedData.length != 0) {
                collection.add(new Payload(payloadEncodedData));
            }
            iterator.next();
        }
        iterator.close();
    }

    private byte[] getPayloadEncodedData(byte[] keyWithPrefix) {
        // Keys not longer than the prefix yield an empty array, which loadCollection skips; a
        // 2-byte prefix and a 5-byte key yield the last 3 bytes.
        if (prefix.length > keyWithPrefix.length)
            return new byte[0];
        return Arrays.copyOfRange(keyWithPrefix, prefix.length, keyWithPrefix.length);
    }
}
