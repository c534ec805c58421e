/* Node sequences, their diff and patch, and the diff-sync document (com.renreria.cloud.diffsync). */
#include "rc.h"
#include <stdlib.h>
#include <string.h>

#define JNI(cls, name) JNIEXPORT JNICALL Java_com_renreria_cloud_diffsync_##cls##_##name

enum { ADD = 1, DELETE = -1, UPDATE = 0 };

typedef struct { int64_t local; nlist main, shadow, backup; edits pend; } doc;

/* ---- lists ---- */

static void grow(void **v, size_t *cap, size_t need, size_t sz) {
    if (need <= *cap) return;
    *cap = need > *cap * 2 + 4 ? need : *cap * 2 + 4;
    *v = xrealloc(*v, *cap * sz);
}

static void nlist_insert(nlist *l, size_t i, node *n) {
    grow((void **)&l->v, &l->cap, l->n + 1, sizeof *l->v);
    if (i > l->n) i = l->n;
    memmove(l->v + i + 1, l->v + i, (l->n - i) * sizeof *l->v);
    l->v[i] = n;
    l->n++;
}

static void nlist_push(nlist *l, node *n) { nlist_insert(l, l->n, n); }

static void nlist_remove(nlist *l, size_t i) {
    node_free(l->v[i]);
    memmove(l->v + i, l->v + i + 1, (l->n - i - 1) * sizeof *l->v);
    l->n--;
}

static void nlist_clear(nlist *l) {
    for (size_t i = 0; i < l->n; i++) node_free(l->v[i]);
    free(l->v);
    memset(l, 0, sizeof *l);
}

static void nlist_copy(nlist *d, const nlist *s) {
    nlist_clear(d);
    for (size_t i = 0; i < s->n; i++) nlist_push(d, node_copy(s->v[i]));
}

static int nlist_eq(const nlist *a, const nlist *b) {
    if (a->n != b->n) return 0;
    for (size_t i = 0; i < a->n; i++)
        if (!node_eq(a->v[i], b->v[i])) return 0;
    return 1;
}

/* Replaces the list by copies of the Java nodes whose handles are given. */
static void nlist_from_handles(JNIEnv *env, nlist *l, jlongArray a) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    jlong *h = n ? (*env)->GetLongArrayElements(env, a, NULL) : NULL;
    nlist_clear(l);
    for (jsize i = 0; i < n; i++) nlist_push(l, node_copy(P(node, h[i])));
    if (h) (*env)->ReleaseLongArrayElements(env, a, h, JNI_ABORT);
}

static void nlist_to_java(JNIEnv *env, const nlist *l, jobject list) {
    for (size_t i = 0; i < l->n && !(*env)->ExceptionCheck(env); i++)
        call_nodeutils(env, CB_NODE, list, H(node_copy(l->v[i])));
}

static void elist_push(elist *l, nedit *e) {
    grow((void **)&l->v, &l->cap, l->n + 1, sizeof *l->v);
    l->v[l->n++] = e;
}

static void elist_clear(elist *l) {
    for (size_t i = 0; i < l->n; i++) nedit_free(l->v[i]);
    free(l->v);
    memset(l, 0, sizeof *l);
}

static void elist_copy(elist *d, const elist *s) {
    for (size_t i = 0; i < s->n; i++) elist_push(d, nedit_copy(s->v[i]));
}

static void elist_encode(wbuf *w, const elist *l) {
    w_i32(w, (int32_t)l->n);
    for (size_t i = 0; i < l->n; i++) {
        w_i32(w, l->v[i]->type);
        w_i64(w, l->v[i]->before);
        w_i64(w, l->v[i]->after);
        node_encode(w, l->v[i]->nd);
    }
}

static void elist_decode(rbuf *r, elist *l) {
    size_t n = r_count(r);
    for (size_t i = 0; i < n && !r->err; i++) {
        int type = r_i32(r);
        int64_t before = r_i64(r), after = r_i64(r);
        node *nd = node_decode(r);
        if (!nd) { r->err = 1; break; }
        nedit *e = nedit_new(type, before, after, nd);
        node_free(nd);
        elist_push(l, e);
    }
}

/* ---- diff and patch ---- */

static size_t payload_hash(const payload *p) {
    uint64_t h = 1469598103934665603ULL ^ (uint64_t)p->type;
    for (size_t i = 0; i < p->c.n; i++) h = (h ^ p->c.p[i]) * 1099511628211ULL;
    return (size_t)h;
}

/* Edits turning a into b; see the header for their meaning. */
static void elist_diff(elist *out, const nlist *a, const nlist *b) {
    size_t hs = 1, na = a->n, nb = b->n, len = 0;
    while (hs < na * 2 + 1) hs <<= 1;
    long *head = xrealloc(NULL, hs * sizeof *head), *next = xrealloc(NULL, (na + 1) * sizeof *next);
    long *pos = xrealloc(NULL, (nb + 1) * sizeof *pos), *pred = xrealloc(NULL, (nb + 1) * sizeof *pred);
    long *tails = xrealloc(NULL, (nb + 1) * sizeof *tails);
    char *keep_a = xcalloc(na + 1), *keep_b = xcalloc(nb + 1);
    memset(head, -1, hs * sizeof *head);
    for (size_t i = na; i-- > 0;) {
        size_t k = payload_hash(&a->v[i]->pl) & (hs - 1);
        next[i] = head[k];
        head[k] = (long)i;
    }
    /* each node of b takes the first unused node of a with its payload */
    for (size_t j = 0; j < nb; j++) {
        long *link = &head[payload_hash(&b->v[j]->pl) & (hs - 1)];
        while (*link >= 0 && !payload_eq(&a->v[*link]->pl, &b->v[j]->pl)) link = &next[*link];
        pos[j] = *link;
        if (*link >= 0) *link = next[*link];
    }
    /* the longest run of matches in increasing order of a stays in place */
    for (size_t j = 0; j < nb; j++) {
        if (pos[j] < 0) continue;
        size_t lo = 0, hi = len;
        while (lo < hi) {
            size_t mid = (lo + hi) / 2;
            if (pos[tails[mid]] < pos[j]) lo = mid + 1; else hi = mid;
        }
        pred[j] = lo ? tails[lo - 1] : -1;
        tails[lo] = (long)j;
        if (lo == len) len++;
    }
    for (long j = len ? tails[len - 1] : -1; j >= 0; j = pred[j]) keep_b[j] = keep_a[pos[j]] = 1;
    for (size_t i = 0; i < na; i++)
        if (!keep_a[i]) elist_push(out, nedit_new(DELETE, (int64_t)i, -1, a->v[i]));
    for (size_t j = 0; j < nb; j++)
        if (keep_b[j] && !node_eq(a->v[pos[j]], b->v[j])) elist_push(out, nedit_new(UPDATE, pos[j], (int64_t)j, b->v[j]));
    for (size_t j = 0; j < nb; j++)
        if (!keep_b[j]) elist_push(out, nedit_new(ADD, -1, (int64_t)j, b->v[j]));
    free(head); free(next); free(pos); free(pred); free(tails); free(keep_a); free(keep_b);
}

/* The node at hint when it holds p, else the nearest node holding p, else -1. */
static long find_node(const nlist *l, const payload *p, int64_t hint) {
    long best = -1;
    if (hint >= 0 && (size_t)hint < l->n && payload_eq(&l->v[hint]->pl, p)) return (long)hint;
    for (size_t i = 0; i < l->n; i++)
        if (payload_eq(&l->v[i]->pl, p) && (best < 0 || llabs((int64_t)i - hint) < llabs(best - hint))) best = (long)i;
    return best;
}

static int by_before_desc(const void *x, const void *y) {
    int64_t a = (*(nedit *const *)x)->before, b = (*(nedit *const *)y)->before;
    return a < b ? 1 : a > b ? -1 : 0;
}

static int by_after_asc(const void *x, const void *y) {
    int64_t a = (*(nedit *const *)x)->after, b = (*(nedit *const *)y)->after;
    return a < b ? -1 : a > b ? 1 : 0;
}

/* Applies e to l; the edits that took effect are copied to applied when it is given. */
static void elist_patch(nlist *l, const elist *e, elist *applied) {
    nedit **dels = xrealloc(NULL, (e->n + 1) * sizeof *dels), **adds = xrealloc(NULL, (e->n + 1) * sizeof *adds);
    size_t nd = 0, nadd = 0;
    for (size_t k = 0; k < e->n; k++) {
        nedit *ed = e->v[k];
        if (ed->type == DELETE) dels[nd++] = ed;
        else if (ed->type == ADD) adds[nadd++] = ed;
        else {
            long i = find_node(l, &ed->nd->pl, ed->before);
            if (i < 0) continue;
            node_free(l->v[i]);
            l->v[i] = node_copy(ed->nd);
            if (applied) elist_push(applied, nedit_copy(ed));
        }
    }
    qsort(dels, nd, sizeof *dels, by_before_desc);
    qsort(adds, nadd, sizeof *adds, by_after_asc);
    for (size_t k = 0; k < nd; k++) {
        long i = find_node(l, &dels[k]->nd->pl, dels[k]->before);
        if (i < 0) continue;
        nlist_remove(l, (size_t)i);
        if (applied) elist_push(applied, nedit_copy(dels[k]));
    }
    for (size_t k = 0; k < nadd; k++) {
        int64_t at = adds[k]->after;
        nlist_insert(l, at < 0 ? l->n : (size_t)at, node_copy(adds[k]->nd));
        if (applied) elist_push(applied, nedit_copy(adds[k]));
    }
    free(dels);
    free(adds);
}

/* ---- edit groups ---- */

static void edits_push(edits *e, int64_t ver, elist *l) {
    e->g = xrealloc(e->g, (e->n + 1) * sizeof *e->g);
    e->g[e->n].ver = ver;
    e->g[e->n++].e = *l;
}

void edits_clear(edits *e) {
    for (size_t i = 0; i < e->n; i++) elist_clear(&e->g[i].e);
    free(e->g);
    e->g = NULL;
    e->n = 0;
}

void edits_copy(edits *d, const edits *s) {
    d->remote = s->remote;
    for (size_t i = 0; i < s->n; i++) {
        elist l = {0};
        elist_copy(&l, &s->g[i].e);
        edits_push(d, s->g[i].ver, &l);
    }
}

void edits_encode(wbuf *w, const edits *e) {
    w_i64(w, e->remote);
    w_i32(w, (int32_t)e->n);
    for (size_t i = 0; i < e->n; i++) {
        w_i64(w, e->g[i].ver);
        elist_encode(w, &e->g[i].e);
    }
}

int edits_decode(rbuf *r, edits *e) {
    e->remote = r_i64(r);
    size_t n = r_count(r);
    for (size_t i = 0; i < n && !r->err; i++) {
        elist l = {0};
        int64_t ver = r_i64(r);
        elist_decode(r, &l);
        edits_push(e, ver, &l);
    }
    return !r->err;
}

static size_t edits_count(const edits *e) {
    size_t n = 0;
    for (size_t i = 0; i < e->n; i++) n += e->g[i].e.n;
    return n;
}

/* ---- document ---- */

static void doc_free(doc *d) {
    if (!d) return;
    nlist_clear(&d->main);
    nlist_clear(&d->shadow);
    nlist_clear(&d->backup);
    edits_clear(&d->pend);
    free(d);
}

static void nlist_encode(wbuf *w, const nlist *l) {
    w_i32(w, (int32_t)l->n);
    for (size_t i = 0; i < l->n; i++) node_encode(w, l->v[i]);
}

static void nlist_decode(rbuf *r, nlist *l) {
    size_t n = r_count(r);
    for (size_t i = 0; i < n && !r->err; i++) {
        node *nd = node_decode(r);
        if (nd) nlist_push(l, nd);
    }
}

static void doc_diff(doc *d) {
    elist l = {0};
    elist_diff(&l, &d->shadow, &d->main);
    if (!l.n) return;
    edits_push(&d->pend, d->local++, &l);
    nlist_copy(&d->shadow, &d->main);
}

static void doc_patch(doc *d, const edits *e, elist *applied) {
    size_t kept = 0;
    for (size_t i = 0; i < d->pend.n; i++) {
        if (d->pend.g[i].ver >= e->remote) d->pend.g[kept++] = d->pend.g[i];
        else elist_clear(&d->pend.g[i].e);
    }
    d->pend.n = kept;
    for (size_t i = 0; i < e->n; i++) {
        if (e->g[i].ver != d->pend.remote) continue;
        elist_patch(&d->shadow, &e->g[i].e, NULL);
        elist_patch(&d->main, &e->g[i].e, applied);
        d->pend.remote++;
    }
    nlist_copy(&d->backup, &d->shadow);
}

static edits *doc_pending(const doc *d) {
    edits *e = xcalloc(sizeof *e);
    edits_copy(e, &d->pend);
    return e;
}

jlong JNI(DiffSyncDoc, nativeInitialize)(JNIEnv *env, jobject o) { return H(xcalloc(sizeof(doc))); }

jlong JNI(DiffSyncDoc, nativeInitializeWithMain)(JNIEnv *env, jobject o, jlongArray m, jlongArray s, jlongArray b) {
    doc *d = xcalloc(sizeof *d);
    nlist_from_handles(env, &d->main, m);
    nlist_from_handles(env, &d->shadow, s);
    nlist_from_handles(env, &d->backup, b);
    return H(d);
}

/* Bytes that do not decode give an empty document. */
jlong JNI(DiffSyncDoc, nativeInitializeWithData)(JNIEnv *env, jobject o, jbyteArray data) {
    blob b = from_jbytes(env, data);
    rbuf r = {b.p, b.n, 0, 0};
    doc *d = xcalloc(sizeof *d);
    d->local = r_i64(&r);
    nlist_decode(&r, &d->main);
    nlist_decode(&r, &d->shadow);
    nlist_decode(&r, &d->backup);
    edits_decode(&r, &d->pend);
    free(b.p);
    if (r.err) {
        doc_free(d);
        d = xcalloc(sizeof *d);
    }
    return H(d);
}

void JNI(DiffSyncDoc, nativeGetMain)(JNIEnv *env, jobject o, jlong h, jobject list) { nlist_to_java(env, &P(doc, h)->main, list); }
void JNI(DiffSyncDoc, nativeGetShadow)(JNIEnv *env, jobject o, jlong h, jobject list) { nlist_to_java(env, &P(doc, h)->shadow, list); }
void JNI(DiffSyncDoc, nativeGetBackup)(JNIEnv *env, jobject o, jlong h, jobject list) { nlist_to_java(env, &P(doc, h)->backup, list); }
void JNI(DiffSyncDoc, nativeSetMain)(JNIEnv *env, jobject o, jlong h, jlongArray a) { nlist_from_handles(env, &P(doc, h)->main, a); }
void JNI(DiffSyncDoc, nativeSetShadow)(JNIEnv *env, jobject o, jlong h, jlongArray a) { nlist_from_handles(env, &P(doc, h)->shadow, a); }
void JNI(DiffSyncDoc, nativeSetBackup)(JNIEnv *env, jobject o, jlong h, jlongArray a) { nlist_from_handles(env, &P(doc, h)->backup, a); }

jbyteArray JNI(DiffSyncDoc, nativeEncode)(JNIEnv *env, jobject o, jlong h) {
    doc *d = P(doc, h);
    wbuf w = {0};
    w_i64(&w, d->local);
    nlist_encode(&w, &d->main);
    nlist_encode(&w, &d->shadow);
    nlist_encode(&w, &d->backup);
    edits_encode(&w, &d->pend);
    return wbuf_to_jbytes(env, &w);
}

jlong JNI(DiffSyncDoc, nativeSize)(JNIEnv *env, jobject o, jlong h) { return (jlong)P(doc, h)->main.n; }
void JNI(DiffSyncDoc, nativeRemoveAll)(JNIEnv *env, jobject o, jlong h) { nlist_clear(&P(doc, h)->main); }

void JNI(DiffSyncDoc, nativeRemove)(JNIEnv *env, jobject o, jlong h, jint i) {
    if (i >= 0 && (size_t)i < P(doc, h)->main.n) nlist_remove(&P(doc, h)->main, (size_t)i);
}

void JNI(DiffSyncDoc, nativeAdd)(JNIEnv *env, jobject o, jlong h, jlong n) { nlist_push(&P(doc, h)->main, node_copy(P(node, n))); }

void JNI(DiffSyncDoc, nativeAddAtIndex)(JNIEnv *env, jobject o, jlong h, jint i, jlong n) {
    nlist_insert(&P(doc, h)->main, i < 0 ? 0 : (size_t)i, node_copy(P(node, n)));
}

jlong JNI(DiffSyncDoc, nativeGetRemoteVersion)(JNIEnv *env, jobject o, jlong h) { return P(doc, h)->pend.remote; }
jlong JNI(DiffSyncDoc, nativeGetLocalVersion)(JNIEnv *env, jobject o, jlong h) { return P(doc, h)->local; }
jlong JNI(DiffSyncDoc, nativeGetPendingEdits)(JNIEnv *env, jobject o, jlong h) { return H(doc_pending(P(doc, h))); }
void JNI(DiffSyncDoc, nativeDiff)(JNIEnv *env, jobject o, jlong h) { doc_diff(P(doc, h)); }
void JNI(DiffSyncDoc, nativePatch)(JNIEnv *env, jobject o, jlong h, jlong e) { doc_patch(P(doc, h), P(edits, e), NULL); }

void JNI(DiffSyncDoc, nativePatchAndReturnChanges)(JNIEnv *env, jobject o, jlong h, jlong e, jobject list) {
    elist applied = {0};
    doc_patch(P(doc, h), P(edits, e), &applied);
    for (size_t i = 0; i < applied.n && !(*env)->ExceptionCheck(env); i++) {
        call_nodeutils(env, CB_NODE_EDIT, list, H(applied.v[i]));
        applied.v[i] = NULL;
    }
    elist_clear(&applied);
}

/* The shadow as one group adding all its nodes, numbered with the local version. */
jlong JNI(DiffSyncDoc, nativeGetShadowAsEdits)(JNIEnv *env, jobject o, jlong h) {
    doc *d = P(doc, h);
    nlist empty = {0};
    elist l = {0};
    edits *e = xcalloc(sizeof *e);
    elist_diff(&l, &empty, &d->shadow);
    e->remote = d->pend.remote;
    edits_push(e, d->local, &l);
    return H(e);
}

/* The receiving side of getShadowAsEdits: the other side's numbering is mirrored. */
void JNI(DiffSyncDoc, nativeSetShadowAsEdits)(JNIEnv *env, jobject o, jlong h, jlong eh) {
    doc *d = P(doc, h);
    edits *e = P(edits, eh);
    nlist_clear(&d->shadow);
    edits_clear(&d->pend);
    if (e->n) {
        elist_patch(&d->shadow, &e->g[0].e, NULL);
        d->pend.remote = e->g[0].ver;
    }
    d->local = e->remote;
    nlist_copy(&d->backup, &d->shadow);
}

void JNI(DiffSyncDoc, nativeRollbackToBackupShadow)(JNIEnv *env, jobject o, jlong h) {
    doc *d = P(doc, h);
    nlist_copy(&d->shadow, &d->backup);
    edits_clear(&d->pend);
}

jboolean JNI(DiffSyncDoc, nativeShadowSameAsMain)(JNIEnv *env, jobject o, jlong h) {
    return nlist_eq(&P(doc, h)->shadow, &P(doc, h)->main);
}

void JNI(DiffSyncDoc, nativeGetUniquePayloads)(JNIEnv *env, jobject o, jlong h, jobject list) {
    nlist *l = &P(doc, h)->main;
    for (size_t i = 0; i < l->n && !(*env)->ExceptionCheck(env); i++)
        if (l->v[i]->pl.type == 1) call_nodeutils(env, CB_PAYLOAD, list, H(payload_copy(&l->v[i]->pl)));
}

jlong JNI(DiffSyncDoc, nativeGetFirstNode)(JNIEnv *env, jobject o, jlong h) {
    nlist *l = &P(doc, h)->main;
    return l->n ? H(node_copy(l->v[0])) : -1;
}

jlong JNI(DiffSyncDoc, nativeGetNode)(JNIEnv *env, jobject o, jlong h, jint i) {
    nlist *l = &P(doc, h)->main;
    return i >= 0 && (size_t)i < l->n ? H(node_copy(l->v[i])) : 0;
}

/* Keeps the first node of each payload. */
void JNI(DiffSyncDoc, nativeRemoveDuplications)(JNIEnv *env, jobject o, jlong h) {
    nlist *l = &P(doc, h)->main;
    for (size_t i = 1; i < l->n; i++)
        for (size_t k = 0; k < i; k++)
            if (payload_eq(&l->v[k]->pl, &l->v[i]->pl)) { nlist_remove(l, i--); break; }
}

void JNI(DiffSyncDoc, nativeFinalize)(JNIEnv *env, jobject o, jlong h) { doc_free(P(doc, h)); }

/* ---- DiffSyncEdits ---- */

jlong JNI(DiffSyncEdits, nativeInitialize)(JNIEnv *env, jobject o) { return H(xcalloc(sizeof(edits))); }

jlong JNI(DiffSyncEdits, nativeInitializeWithData)(JNIEnv *env, jobject o, jbyteArray data) {
    blob b = from_jbytes(env, data);
    rbuf r = {b.p, b.n, 0, 0};
    edits *e = xcalloc(sizeof *e);
    if (!edits_decode(&r, e)) {
        edits_clear(e);
        e->remote = 0;
    }
    free(b.p);
    return H(e);
}

jlong JNI(DiffSyncEdits, nativeGetPendingEdits)(JNIEnv *env, jobject o, jlong d) { return H(doc_pending(P(doc, d))); }
jlong JNI(DiffSyncEdits, nativeGetCount)(JNIEnv *env, jobject o, jlong h) { return (jlong)edits_count(P(edits, h)); }
jlong JNI(DiffSyncEdits, nativeGetDocRemoteVersion)(JNIEnv *env, jobject o, jlong h) { return P(edits, h)->remote; }

jbyteArray JNI(DiffSyncEdits, nativeEncode)(JNIEnv *env, jobject o, jlong h) {
    wbuf w = {0};
    edits_encode(&w, P(edits, h));
    return wbuf_to_jbytes(env, &w);
}

void JNI(DiffSyncEdits, nativeFinalize)(JNIEnv *env, jobject o, jlong h) {
    if (!h) return;
    edits_clear(P(edits, h));
    free(P(edits, h));
}

/* ---- NodeSequence, NodeSequenceDiff, DiffPatchUtil ---- */

void JNI(NodeSequence, nativeFinalize)(JNIEnv *env, jobject o, jlong h) {
    if (!h) return;
    nlist_clear(P(nlist, h));
    free(P(nlist, h));
}

jlong JNI(NodeSequence, nativeInitialize)(JNIEnv *env, jobject o, jlongArray nodes) {
    nlist *l = xcalloc(sizeof *l);
    nlist_from_handles(env, l, nodes);
    return H(l);
}

void JNI(NodeSequence, nativeReserveCapacity)(JNIEnv *env, jobject o, jlong h, jint c) {
    nlist *l = P(nlist, h);
    if (c > 0) grow((void **)&l->v, &l->cap, (size_t)c, sizeof *l->v);
}

void JNI(NodeSequence, nativeRemoveAllNodes)(JNIEnv *env, jobject o, jlong h) { nlist_clear(P(nlist, h)); }
void JNI(NodeSequence, nativeAppendNode)(JNIEnv *env, jobject o, jlong h, jlong n) { nlist_push(P(nlist, h), node_copy(P(node, n))); }
jlong JNI(NodeSequence, nativeGetCount)(JNIEnv *env, jobject o, jlong h) { return (jlong)P(nlist, h)->n; }

jlong JNI(NodeSequence, nativeNodeAtIndex)(JNIEnv *env, jobject o, jlong h, jint i) {
    nlist *l = P(nlist, h);
    return i >= 0 && (size_t)i < l->n ? H(node_copy(l->v[i])) : 0;
}

jlong JNI(NodeSequenceDiff, nativeInitialize)(JNIEnv *env, jobject o) { return H(xcalloc(sizeof(elist))); }

void JNI(NodeSequenceDiff, nativeFinalize)(JNIEnv *env, jobject o, jlong h) {
    if (!h) return;
    elist_clear(P(elist, h));
    free(P(elist, h));
}

void JNI(NodeSequenceDiff, nativeGetSequence)(JNIEnv *env, jobject o, jlong h, jobject list) {
    elist *l = P(elist, h);
    for (size_t i = 0; i < l->n && !(*env)->ExceptionCheck(env); i++)
        call_nodeutils(env, CB_NODE_EDIT, list, H(nedit_copy(l->v[i])));
}

/* The engine keeps no state of its own; the handle only has to be a live allocation. */
jlong JNI(DiffPatchUtil, nativeInitialize)(JNIEnv *env, jobject o) { return H(xcalloc(1)); }
void JNI(DiffPatchUtil, nativeFinalize)(JNIEnv *env, jobject o, jlong h) { free(P(void, h)); }

jlong JNI(DiffPatchUtil, nativeDiff)(JNIEnv *env, jobject o, jlong h, jlong a, jlong b) {
    elist *l = xcalloc(sizeof *l);
    elist_diff(l, P(nlist, a), P(nlist, b));
    return H(l);
}

jlong JNI(DiffPatchUtil, nativePatch)(JNIEnv *env, jobject o, jlong h, jlong seq, jlong diff) {
    nlist *l = xcalloc(sizeof *l);
    nlist_copy(l, P(nlist, seq));
    elist_patch(l, P(elist, diff), NULL);
    return H(l);
}
