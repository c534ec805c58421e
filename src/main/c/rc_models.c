/* Payload, Node and NodeEdit: the native objects behind com.renreria.cloud.models. */
#include "rc.h"
#include <stdlib.h>
#include <string.h>

#define JNI(cls, name) JNIEXPORT JNICALL Java_com_renreria_cloud_models_##cls##_##name

enum { SEQUENCE = 1, DATA = 2 };

payload *payload_new(int type, const void *p, size_t n) {
    payload *pl = xcalloc(sizeof *pl);
    pl->type = type;
    blob_set(&pl->c, p, n);
    return pl;
}

payload *payload_copy(const payload *s) { return payload_new(s->type, s->c.p, s->c.n); }

/* Bytes that do not start with a known type are kept whole as DATA content. */
payload *payload_decode(const uint8_t *p, size_t n) {
    if (n && (p[0] == SEQUENCE || p[0] == DATA)) return payload_new(p[0], p + 1, n - 1);
    return payload_new(DATA, p, n);
}

void payload_free(payload *p) {
    if (!p) return;
    free(p->c.p);
    free(p);
}

static int blob_eq(const blob *a, const blob *b) {
    return a->n == b->n && (a->n == 0 || memcmp(a->p, b->p, a->n) == 0);
}

int payload_eq(const payload *a, const payload *b) { return a->type == b->type && blob_eq(&a->c, &b->c); }

void payload_encode(wbuf *w, const payload *p) {
    w_i8(w, p->type);
    w_raw(w, p->c.p, p->c.n);
}

/* ---- node ---- */

node *node_new(const payload *pl) {
    node *n = xcalloc(sizeof *n);
    blob_set(&n->pl.c, pl->c.p, pl->c.n);
    n->pl.type = pl->type;
    return n;
}

static void blobs_copy(blob **d, blob *s, size_t n) {
    *d = xrealloc(NULL, n * sizeof **d);
    for (size_t i = 0; i < n; i++) blob_set(&(*d)[i], s[i].p, s[i].n);
}

static void blobs_free(blob *b, size_t n) {
    for (size_t i = 0; i < n; i++) free(b[i].p);
    free(b);
}

node *node_copy(const node *s) {
    node *n = node_new(&s->pl);
    n->nt = s->nt;
    n->na = s->na;
    blobs_copy(&n->tags, s->tags, s->nt);
    blobs_copy(&n->keys, s->keys, s->na);
    blobs_copy(&n->vals, s->vals, s->na);
    return n;
}

void node_free(node *n) {
    if (!n) return;
    free(n->pl.c.p);
    blobs_free(n->tags, n->nt);
    blobs_free(n->keys, n->na);
    blobs_free(n->vals, n->na);
    free(n);
}

static long blob_find(const blob *v, size_t n, const blob *b) {
    for (size_t i = 0; i < n; i++)
        if (blob_eq(&v[i], b)) return (long)i;
    return -1;
}

/* Same payload, same tag set and same attribute map, in any order. */
int node_eq(const node *a, const node *b) {
    if (!payload_eq(&a->pl, &b->pl) || a->nt != b->nt || a->na != b->na) return 0;
    for (size_t i = 0; i < a->nt; i++)
        if (blob_find(b->tags, b->nt, &a->tags[i]) < 0) return 0;
    for (size_t i = 0; i < a->na; i++) {
        long j = blob_find(b->keys, b->na, &a->keys[i]);
        if (j < 0 || !blob_eq(&b->vals[j], &a->vals[i])) return 0;
    }
    return 1;
}

static void node_add_tag(node *n, blob t) {
    if (blob_find(n->tags, n->nt, &t) >= 0) { free(t.p); return; }
    n->tags = xrealloc(n->tags, (n->nt + 1) * sizeof *n->tags);
    n->tags[n->nt++] = t;
}

static void node_set_attr(node *n, blob k, blob v) {
    long i = blob_find(n->keys, n->na, &k);
    if (i >= 0) {
        free(k.p);
        free(n->vals[i].p);
        n->vals[i] = v;
        return;
    }
    n->keys = xrealloc(n->keys, (n->na + 1) * sizeof *n->keys);
    n->vals = xrealloc(n->vals, (n->na + 1) * sizeof *n->vals);
    n->keys[n->na] = k;
    n->vals[n->na++] = v;
}

/* Removes entry i from v (and from w when given), keeping the order. */
static void blobs_remove(blob *v, blob *w, size_t *n, size_t i) {
    free(v[i].p);
    memmove(v + i, v + i + 1, (*n - i - 1) * sizeof *v);
    if (w) {
        free(w[i].p);
        memmove(w + i, w + i + 1, (*n - i - 1) * sizeof *w);
    }
    (*n)--;
}

void node_encode(wbuf *w, const node *n) {
    w_i32(w, (int32_t)(n->pl.c.n + 1));
    payload_encode(w, &n->pl);
    w_i32(w, (int32_t)n->nt);
    for (size_t i = 0; i < n->nt; i++) w_blob(w, n->tags[i].p, n->tags[i].n);
    w_i32(w, (int32_t)n->na);
    for (size_t i = 0; i < n->na; i++) {
        w_blob(w, n->keys[i].p, n->keys[i].n);
        w_blob(w, n->vals[i].p, n->vals[i].n);
    }
}

static blob r_owned(rbuf *r) {
    blob b;
    size_t n;
    const uint8_t *p = r_blob(r, &n);
    blob_set(&b, p, p ? n : 0);
    return b;
}

node *node_decode(rbuf *r) {
    size_t n, cnt;
    const uint8_t *p = r_blob(r, &n);
    if (!p) return NULL;
    payload *pl = payload_decode(p, n);
    node *nd = node_new(pl);
    payload_free(pl);
    cnt = r_count(r);
    for (size_t i = 0; i < cnt && !r->err; i++) node_add_tag(nd, r_owned(r));
    cnt = r_count(r);
    for (size_t i = 0; i < cnt && !r->err; i++) {
        blob k = r_owned(r);
        node_set_attr(nd, k, r_owned(r));
    }
    if (r->err) { node_free(nd); return NULL; }
    return nd;
}

/* ---- node edit ---- */

nedit *nedit_new(int type, int64_t before, int64_t after, const node *nd) {
    nedit *e = xcalloc(sizeof *e);
    e->type = type;
    e->before = before;
    e->after = after;
    e->nd = node_copy(nd);
    return e;
}

nedit *nedit_copy(const nedit *s) { return nedit_new(s->type, s->before, s->after, s->nd); }

void nedit_free(nedit *e) {
    if (!e) return;
    node_free(e->nd);
    free(e);
}

/* ---- Payload ---- */

jint JNI(Payload, nativeGetType)(JNIEnv *env, jobject o, jlong h) { return P(payload, h)->type; }

jboolean JNI(Payload, nativeIsEquals)(JNIEnv *env, jobject o, jlong h, jlong other) {
    return payload_eq(P(payload, h), P(payload, other));
}

void JNI(Payload, nativeFinalize)(JNIEnv *env, jobject o, jlong h) { payload_free(P(payload, h)); }

jlong JNI(Payload, nativeEmptyInitialize)(JNIEnv *env, jobject o) { return H(payload_new(DATA, NULL, 0)); }

jlong JNI(Payload, nativeInitialize)(JNIEnv *env, jobject o, jbyteArray data, jint type) {
    blob b = from_jbytes(env, data);
    payload *pl = xcalloc(sizeof *pl);
    pl->type = type;
    pl->c = b;
    return H(pl);
}

jlong JNI(Payload, nativeInitializeWithPayload)(JNIEnv *env, jobject o, jlong h) {
    return H(payload_copy(P(payload, h)));
}

jlong JNI(Payload, nativeInitializeWithData)(JNIEnv *env, jobject o, jbyteArray data) {
    blob b = from_jbytes(env, data);
    payload *pl = payload_decode(b.p, b.n);
    free(b.p);
    return H(pl);
}

jbyteArray JNI(Payload, nativeGetContent)(JNIEnv *env, jobject o, jlong h) {
    return to_jbytes(env, P(payload, h)->c.p, P(payload, h)->c.n);
}

jbyteArray JNI(Payload, nativeGetEncodedData)(JNIEnv *env, jobject o, jlong h) {
    wbuf w = {0};
    payload_encode(&w, P(payload, h));
    return wbuf_to_jbytes(env, &w);
}

jlongArray JNI(Payload, nativeDecodeSequence)(JNIEnv *env, jclass c, jbyteArray data) {
    blob b = from_jbytes(env, data);
    rbuf r = {b.p, b.n, 0, 0};
    jlong *v = NULL;
    size_t n = 0, len;
    while (r.off < r.n) {
        const uint8_t *p = r_blob(&r, &len);
        if (!p) break;
        v = xrealloc(v, (n + 1) * sizeof *v);
        v[n++] = H(payload_decode(p, len));
    }
    jlongArray a = (*env)->NewLongArray(env, (jsize)n);
    if (n) (*env)->SetLongArrayRegion(env, a, 0, (jsize)n, v);
    free(v);
    free(b.p);
    return a;
}

/* ---- Node ---- */

jlong JNI(Node, nativeInitialize)(JNIEnv *env, jobject o, jlong pl) { return H(node_new(P(payload, pl))); }

jlong JNI(Node, nativeInitializeWithNode)(JNIEnv *env, jobject o, jlong h) { return H(node_copy(P(node, h))); }

void JNI(Node, nativeFinalize)(JNIEnv *env, jobject o, jlong h) { node_free(P(node, h)); }

jlong JNI(Node, nativeGetPayload)(JNIEnv *env, jobject o, jlong h) { return H(payload_copy(&P(node, h)->pl)); }

void JNI(Node, nativeGetTags)(JNIEnv *env, jobject o, jlong h, jobject set) {
    node *n = P(node, h);
    for (size_t i = 0; i < n->nt && !(*env)->ExceptionCheck(env); i++) call_nodeutils_tag(env, set, &n->tags[i]);
}

void JNI(Node, nativeSetTag)(JNIEnv *env, jobject o, jlong h, jstring tag) {
    node_add_tag(P(node, h), from_jstring(env, tag));
}

void JNI(Node, nativeRemoveTag)(JNIEnv *env, jobject o, jlong h, jstring tag) {
    node *n = P(node, h);
    blob t = from_jstring(env, tag);
    long i = blob_find(n->tags, n->nt, &t);
    if (i >= 0) blobs_remove(n->tags, NULL, &n->nt, (size_t)i);
    free(t.p);
}

void JNI(Node, nativeGetAttributes)(JNIEnv *env, jobject o, jlong h, jobject map) {
    node *n = P(node, h);
    for (size_t i = 0; i < n->na && !(*env)->ExceptionCheck(env); i++)
        call_nodeutils_attr(env, map, &n->keys[i], &n->vals[i]);
}

jstring JNI(Node, nativeGetAttribute)(JNIEnv *env, jobject o, jlong h, jstring key) {
    node *n = P(node, h);
    blob k = from_jstring(env, key);
    long i = blob_find(n->keys, n->na, &k);
    free(k.p);
    return i < 0 ? NULL : to_jstring(env, &n->vals[i]);
}

void JNI(Node, nativeSetAttribute)(JNIEnv *env, jobject o, jlong h, jstring key, jstring value) {
    blob k = from_jstring(env, key);
    node_set_attr(P(node, h), k, from_jstring(env, value));
}

void JNI(Node, nativeRemoveAttribute)(JNIEnv *env, jobject o, jlong h, jstring key) {
    node *n = P(node, h);
    blob k = from_jstring(env, key);
    long i = blob_find(n->keys, n->na, &k);
    if (i >= 0) blobs_remove(n->keys, n->vals, &n->na, (size_t)i);
    free(k.p);
}

/* ---- NodeEdit ---- */

jlong JNI(NodeEdit, nativeInitialize)(JNIEnv *env, jobject o) {
    payload empty = {DATA, {NULL, 0}};
    nedit *e = xcalloc(sizeof *e);
    e->before = e->after = -1;
    e->nd = node_new(&empty);
    return H(e);
}

void JNI(NodeEdit, nativeFinalize)(JNIEnv *env, jobject o, jlong h) { nedit_free(P(nedit, h)); }

jlong JNI(NodeEdit, nativeGetPayload)(JNIEnv *env, jobject o, jlong h) { return H(payload_copy(&P(nedit, h)->nd->pl)); }

/* The payload whose own sequence should be fetched: a unique node that was added or updated. */
jlong JNI(NodeEdit, nativeGetPayloadForSync)(JNIEnv *env, jobject o, jlong h) {
    nedit *e = P(nedit, h);
    if (e->type == -1 || e->nd->pl.type != SEQUENCE) return -1;
    return H(payload_copy(&e->nd->pl));
}

jlong JNI(NodeEdit, nativeGetBeforeIndex)(JNIEnv *env, jobject o, jlong h) { return P(nedit, h)->before; }

jlong JNI(NodeEdit, nativeGetAfterIndex)(JNIEnv *env, jobject o, jlong h) { return P(nedit, h)->after; }

jint JNI(NodeEdit, nativeGetType)(JNIEnv *env, jobject o, jlong h) { return P(nedit, h)->type; }
