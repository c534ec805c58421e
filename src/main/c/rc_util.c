/* Memory, byte buffers and JNI helpers shared by the RenreriaCloud sources. */
#include "rc.h"
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

void *xrealloc(void *p, size_t n) {
    p = realloc(p, n ? n : 1);
    if (!p) abort();
    return p;
}

void *xcalloc(size_t n) {
    void *p = calloc(1, n ? n : 1);
    if (!p) abort();
    return p;
}

void blob_set(blob *b, const void *p, size_t n) {
    b->p = xrealloc(NULL, n);
    if (n) memcpy(b->p, p, n);
    b->n = n;
}

void w_raw(wbuf *w, const void *p, size_t n) {
    if (w->n + n > w->cap) {
        w->cap = (w->n + n) * 2 + 64;
        w->p = xrealloc(w->p, w->cap);
    }
    if (n) memcpy(w->p + w->n, p, n);
    w->n += n;
}

static void w_be(wbuf *w, uint64_t v, int bytes) {
    uint8_t b[8];
    for (int i = 0; i < bytes; i++) b[i] = (uint8_t)(v >> (8 * (bytes - 1 - i)));
    w_raw(w, b, bytes);
}

void w_i8(wbuf *w, int v) { w_be(w, (uint64_t)v, 1); }
void w_i32(wbuf *w, int32_t v) { w_be(w, (uint64_t)(uint32_t)v, 4); }
void w_i64(wbuf *w, int64_t v) { w_be(w, (uint64_t)v, 8); }

void w_blob(wbuf *w, const void *p, size_t n) {
    w_i32(w, (int32_t)n);
    w_raw(w, p, n);
}

static uint64_t r_be(rbuf *r, int bytes) {
    uint64_t v = 0;
    if (r->err || r->n - r->off < (size_t)bytes) { r->err = 1; return 0; }
    for (int i = 0; i < bytes; i++) v = (v << 8) | r->p[r->off++];
    return v;
}

int r_i8(rbuf *r) { return (int8_t)r_be(r, 1); }
int32_t r_i32(rbuf *r) { return (int32_t)(uint32_t)r_be(r, 4); }
int64_t r_i64(rbuf *r) { return (int64_t)r_be(r, 8); }

/* An element count; more elements than bytes left marks the buffer as broken. */
size_t r_count(rbuf *r) {
    int32_t n = r_i32(r);
    if (n < 0 || (size_t)n > r->n - r->off) { r->err = 1; return 0; }
    return (size_t)n;
}

const uint8_t *r_blob(rbuf *r, size_t *n) {
    *n = r_count(r);
    if (r->err) return NULL;
    r->off += *n;
    return r->p + r->off - *n;
}

jbyteArray to_jbytes(JNIEnv *env, const void *p, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

blob from_jbytes(JNIEnv *env, jbyteArray a) {
    blob b = {NULL, 0};
    size_t n = a ? (size_t)(*env)->GetArrayLength(env, a) : 0;
    b.p = xrealloc(NULL, n);
    b.n = n;
    if (n) (*env)->GetByteArrayRegion(env, a, 0, (jsize)n, (jbyte *)b.p);
    return b;
}

jbyteArray wbuf_to_jbytes(JNIEnv *env, wbuf *w) {
    jbyteArray a = to_jbytes(env, w->p, w->n);
    free(w->p);
    return a;
}

static struct {
    int ready;
    jclass str, utils;
    jobject utf8;
    jmethodID getBytes, strInit, cb[3], addTag, addAttrs;
} J;

/* Looked up on first use, with the class loader of the calling class. */
static void init_refs(JNIEnv *env) {
    static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
    if (__atomic_load_n(&J.ready, __ATOMIC_ACQUIRE)) return;
    pthread_mutex_lock(&mu);
    if (J.ready) { pthread_mutex_unlock(&mu); return; }
    jclass s = (*env)->FindClass(env, "java/lang/String");
    jclass u = (*env)->FindClass(env, "com/renreria/cloud/diffsync/NodeUtils");
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    J.getBytes = (*env)->GetMethodID(env, s, "getBytes", "(Ljava/lang/String;)[B");
    J.strInit = (*env)->GetMethodID(env, s, "<init>", "([BLjava/lang/String;)V");
    J.cb[CB_NODE] = (*env)->GetStaticMethodID(env, u, "addNode", "(Ljava/util/List;J)V");
    J.cb[CB_NODE_EDIT] = (*env)->GetStaticMethodID(env, u, "addNodeEdit", "(Ljava/util/List;J)V");
    J.cb[CB_PAYLOAD] = (*env)->GetStaticMethodID(env, u, "addPayload", "(Ljava/util/List;J)V");
    J.addTag = (*env)->GetStaticMethodID(env, u, "addTag", "(Ljava/util/Set;[B)V");
    J.addAttrs = (*env)->GetStaticMethodID(env, u, "addAttrs",
                                           "(Ljava/util/Map;Ljava/lang/String;Ljava/lang/String;)V");
    J.str = (*env)->NewGlobalRef(env, s);
    J.utf8 = (*env)->NewGlobalRef(env, utf8);
    J.utils = (*env)->NewGlobalRef(env, u);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, u);
    (*env)->DeleteLocalRef(env, utf8);
    __atomic_store_n(&J.ready, 1, __ATOMIC_RELEASE);
    pthread_mutex_unlock(&mu);
}

/* Strings cross as standard UTF-8 (JNI's own UTF form is modified UTF-8). */
jstring to_jstring(JNIEnv *env, const blob *b) {
    init_refs(env);
    jbyteArray a = to_jbytes(env, b->p, b->n);
    jstring s = (*env)->NewObject(env, J.str, J.strInit, a, J.utf8);
    (*env)->DeleteLocalRef(env, a);
    return s;
}

blob from_jstring(JNIEnv *env, jstring s) {
    init_refs(env);
    jbyteArray a = (*env)->CallObjectMethod(env, s, J.getBytes, J.utf8);
    blob b = from_jbytes(env, (*env)->ExceptionCheck(env) ? NULL : a);
    (*env)->DeleteLocalRef(env, a);
    return b;
}

void call_nodeutils(JNIEnv *env, int which, jobject target, jlong h) {
    init_refs(env);
    (*env)->CallStaticVoidMethod(env, J.utils, J.cb[which], target, h);
}

void call_nodeutils_tag(JNIEnv *env, jobject set, const blob *tag) {
    init_refs(env);
    jbyteArray a = to_jbytes(env, tag->p, tag->n);
    (*env)->CallStaticVoidMethod(env, J.utils, J.addTag, set, a);
    (*env)->DeleteLocalRef(env, a);
}

void call_nodeutils_attr(JNIEnv *env, jobject map, const blob *k, const blob *v) {
    jstring ks = to_jstring(env, k), vs = to_jstring(env, v);
    (*env)->CallStaticVoidMethod(env, J.utils, J.addAttrs, map, ks, vs);
    (*env)->DeleteLocalRef(env, ks);
    (*env)->DeleteLocalRef(env, vs);
}
