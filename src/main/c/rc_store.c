/* The on-disk key-value store on LevelDB: DataLocalPersistence, WriteBatch and LevelDBIterator. */
#include "rc.h"
#include <leveldb/c.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define JNI(cls, name) JNIEXPORT JNICALL Java_com_renreria_cloud_core_##cls##_##name

/* One open database per path in this process: opening a path again shares it (LevelDB's lock
 * would refuse a second open), and the last close closes it. */
typedef struct store { struct store *next; blob path; leveldb_t *db; int refs; } store;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static store *stores;
static leveldb_readoptions_t *ro;
static leveldb_writeoptions_t *wo;

static void unlink_store(store *s) {
    for (store **p = &stores; *p; p = &(*p)->next)
        if (*p == s) { *p = s->next; break; }
}

static blob path_of(JNIEnv *env, jstring path) {
    blob b = from_jstring(env, path);
    b.p = xrealloc(b.p, b.n + 1);
    b.p[b.n] = 0;
    return b;
}

static jboolean ok(char *err) {
    if (!err) return JNI_TRUE;
    leveldb_free(err);
    return JNI_FALSE;
}

jlong JNI(DataLocalPersistence, nativeInitialize)(JNIEnv *env, jobject o, jstring path) {
    blob p = path_of(env, path);
    store *s;
    pthread_mutex_lock(&mu);
    if (!ro) {
        ro = leveldb_readoptions_create();
        wo = leveldb_writeoptions_create();
    }
    for (s = stores; s && strcmp((char *)s->path.p, (char *)p.p) != 0; s = s->next) {}
    if (s) {
        s->refs++;
        free(p.p);
    } else {
        char *err = NULL;
        leveldb_options_t *opt = leveldb_options_create();
        leveldb_options_set_create_if_missing(opt, 1);
        leveldb_t *db = leveldb_open(opt, (char *)p.p, &err);
        leveldb_options_destroy(opt);
        if (!ok(err)) {
            free(p.p);
        } else {
            s = xcalloc(sizeof *s);
            s->path = p;
            s->db = db;
            s->refs = 1;
            s->next = stores;
            stores = s;
        }
    }
    pthread_mutex_unlock(&mu);
    return H(s);
}

void JNI(DataLocalPersistence, nativeClose)(JNIEnv *env, jobject o, jlong h) {
    store *s = P(store, h);
    pthread_mutex_lock(&mu);
    if (--s->refs == 0) {
        unlink_store(s);
        if (s->db) leveldb_close(s->db);
        free(s->path.p);
        free(s);
    }
    pthread_mutex_unlock(&mu);
}

/* Closes the database first when this is its only user, as LevelDB destroys only closed ones. */
jboolean JNI(DataLocalPersistence, nativeDestroy)(JNIEnv *env, jobject o, jlong h, jstring path) {
    store *s = P(store, h);
    blob p = path_of(env, path);
    char *err = NULL;
    pthread_mutex_lock(&mu);
    if (s->refs == 1 && s->db) {
        unlink_store(s);
        leveldb_close(s->db);
        s->db = NULL;
    }
    pthread_mutex_unlock(&mu);
    leveldb_options_t *opt = leveldb_options_create();
    leveldb_destroy_db(opt, (char *)p.p, &err);
    leveldb_options_destroy(opt);
    free(p.p);
    return ok(err);
}

jbyteArray JNI(DataLocalPersistence, nativeGet)(JNIEnv *env, jobject o, jlong h, jbyteArray key) {
    blob k = from_jbytes(env, key);
    size_t n = 0;
    char *err = NULL;
    char *v = leveldb_get(P(store, h)->db, ro, (char *)k.p, k.n, &n, &err);
    free(k.p);
    ok(err);
    if (!v) return NULL;
    jbyteArray a = to_jbytes(env, v, n);
    leveldb_free(v);
    return a;
}

jboolean JNI(DataLocalPersistence, nativeExist)(JNIEnv *env, jobject o, jlong h, jbyteArray key) {
    jbyteArray v = Java_com_renreria_cloud_core_DataLocalPersistence_nativeGet(env, o, h, key);
    if (!v) return JNI_FALSE;
    (*env)->DeleteLocalRef(env, v);
    return JNI_TRUE;
}

jboolean JNI(DataLocalPersistence, nativePut)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jbyteArray value) {
    blob k = from_jbytes(env, key), v = from_jbytes(env, value);
    char *err = NULL;
    leveldb_put(P(store, h)->db, wo, (char *)k.p, k.n, (char *)v.p, v.n, &err);
    free(k.p);
    free(v.p);
    return ok(err);
}

jboolean JNI(DataLocalPersistence, nativeDelete)(JNIEnv *env, jobject o, jlong h, jbyteArray key) {
    blob k = from_jbytes(env, key);
    char *err = NULL;
    leveldb_delete(P(store, h)->db, wo, (char *)k.p, k.n, &err);
    free(k.p);
    return ok(err);
}

jboolean JNI(DataLocalPersistence, nativeUpdateBatch)(JNIEnv *env, jobject o, jlong h, jlong batch) {
    char *err = NULL;
    leveldb_write(P(store, h)->db, wo, P(leveldb_writebatch_t, batch), &err);
    return ok(err);
}

jlong JNI(DataLocalPersistence, nativeIterate)(JNIEnv *env, jobject o, jlong h) {
    return H(leveldb_create_iterator(P(store, h)->db, ro));
}

/* ---- WriteBatch ---- */

jlong JNI(WriteBatch, nativeInitialize)(JNIEnv *env, jobject o) { return H(leveldb_writebatch_create()); }

void JNI(WriteBatch, nativePut)(JNIEnv *env, jobject o, jlong h, jbyteArray key, jbyteArray value) {
    blob k = from_jbytes(env, key), v = from_jbytes(env, value);
    leveldb_writebatch_put(P(leveldb_writebatch_t, h), (char *)k.p, k.n, (char *)v.p, v.n);
    free(k.p);
    free(v.p);
}

void JNI(WriteBatch, nativeDelete)(JNIEnv *env, jobject o, jlong h, jbyteArray key) {
    blob k = from_jbytes(env, key);
    leveldb_writebatch_delete(P(leveldb_writebatch_t, h), (char *)k.p, k.n);
    free(k.p);
}

void JNI(WriteBatch, nativeRelease)(JNIEnv *env, jobject o, jlong h) {
    if (h) leveldb_writebatch_destroy(P(leveldb_writebatch_t, h));
}

/* ---- LevelDBIterator ---- */

#define IT(h) P(leveldb_iterator_t, h)

void JNI(LevelDBIterator, nativeSeekToFirst)(JNIEnv *env, jobject o, jlong h) { leveldb_iter_seek_to_first(IT(h)); }

void JNI(LevelDBIterator, nativeSeek)(JNIEnv *env, jobject o, jlong h, jbyteArray key) {
    blob k = from_jbytes(env, key);
    leveldb_iter_seek(IT(h), (char *)k.p, k.n);
    free(k.p);
}

jboolean JNI(LevelDBIterator, nativeIsValid)(JNIEnv *env, jobject o, jlong h) { return leveldb_iter_valid(IT(h)) != 0; }
void JNI(LevelDBIterator, nativeNext)(JNIEnv *env, jobject o, jlong h) { leveldb_iter_next(IT(h)); }

jbyteArray JNI(LevelDBIterator, nativeKey)(JNIEnv *env, jobject o, jlong h) {
    size_t n;
    const char *k = leveldb_iter_key(IT(h), &n);
    return to_jbytes(env, k, n);
}

jbyteArray JNI(LevelDBIterator, nativeValue)(JNIEnv *env, jobject o, jlong h) {
    size_t n;
    const char *v = leveldb_iter_value(IT(h), &n);
    return to_jbytes(env, v, n);
}

void JNI(LevelDBIterator, nativeClose)(JNIEnv *env, jobject o, jlong h) {
    if (h) leveldb_iter_destroy(IT(h));
}
