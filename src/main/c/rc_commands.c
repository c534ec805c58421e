/* Sync messages: CloudCommand framing and the sync, sync-failed and sequence-updated commands. */
#include "rc.h"
#include <stdlib.h>

#define JNI(cls, name) JNIEXPORT JNICALL Java_com_renreria_cloud_core_##cls##_##name

enum { SYNC = 1, SYNC_FAILED = 2, SEQUENCE_UPDATED = 3 };

/* One struct serves every command type; type 0 is a complete frame that did not decode. */
typedef struct { int type, reason; size_t read; payload *pl; edits *ed, *shadow; } command;

static edits *edits_dup(const edits *s) {
    edits *e = xcalloc(sizeof *e);
    if (s) edits_copy(e, s);
    return e;
}

static void edits_free(edits *e) {
    if (!e) return;
    edits_clear(e);
    free(e);
}

static void cmd_free(command *c) {
    if (!c) return;
    payload_free(c->pl);
    edits_free(c->ed);
    edits_free(c->shadow);
    free(c);
}

static command *cmd_copy(const command *s) {
    command *c = xcalloc(sizeof *c);
    *c = *s;
    c->pl = s->pl ? payload_copy(s->pl) : NULL;
    c->ed = s->ed ? edits_dup(s->ed) : NULL;
    c->shadow = s->shadow ? edits_dup(s->shadow) : NULL;
    return c;
}

/* 0 while the bytes hold no complete frame yet. */
static command *cmd_decode(JNIEnv *env, jbyteArray message) {
    blob b = from_jbytes(env, message);
    rbuf r = {b.p, b.n, 0, 0};
    int32_t len = r_i32(&r);
    command *c = NULL;
    if (!r.err && (len < 0 || (size_t)len <= b.n - 4)) {
        c = xcalloc(sizeof *c);
        c->read = len < 0 ? b.n : (size_t)len + 4;
        r.n = c->read;
        c->type = r_i8(&r);
        size_t n;
        const uint8_t *p = r_blob(&r, &n);
        if (p) c->pl = payload_decode(p, n);
        if (c->type == SYNC) {
            c->ed = edits_dup(NULL);
            edits_decode(&r, c->ed);
            if (r_i8(&r)) {
                c->shadow = edits_dup(NULL);
                edits_decode(&r, c->shadow);
            }
        } else if (c->type == SYNC_FAILED) {
            c->reason = r_i32(&r);
        } else if (c->type != SEQUENCE_UPDATED) {
            r.err = 1;
        }
        if (r.err || len < 0) {
            size_t read = c->read;
            cmd_free(c);
            c = xcalloc(sizeof *c);
            c->read = read;
        }
    }
    free(b.p);
    return c;
}

/* Starts a frame; frame_end fills in its length. */
static void frame_start(wbuf *w, int type, const payload *pl) {
    w_i32(w, 0);
    w_i8(w, type);
    w_i32(w, (int32_t)(pl->c.n + 1));
    payload_encode(w, pl);
}

static jbyteArray frame_end(JNIEnv *env, wbuf *w) {
    uint32_t len = (uint32_t)(w->n - 4);
    for (int i = 0; i < 4; i++) w->p[i] = (uint8_t)(len >> (8 * (3 - i)));
    return wbuf_to_jbytes(env, w);
}

/* ---- CloudCommand ---- */

jlong JNI(CloudCommand, nativeDecode)(JNIEnv *env, jobject o, jbyteArray m) { return H(cmd_decode(env, m)); }
jlong JNI(CloudCommand, nativeTryDecode)(JNIEnv *env, jobject o, jbyteArray m) { return H(cmd_decode(env, m)); }
jint JNI(CloudCommand, nativeGetReadCount)(JNIEnv *env, jobject o, jlong h) { return (jint)P(command, h)->read; }
jlong JNI(CloudCommand, nativeGetSyncCommand)(JNIEnv *env, jobject o, jlong h) { return H(cmd_copy(P(command, h))); }
jlong JNI(CloudCommand, nativeGetSyncFailedCommand)(JNIEnv *env, jobject o, jlong h) { return H(cmd_copy(P(command, h))); }
jlong JNI(CloudCommand, nativeGetSequenceUpdatedCommand)(JNIEnv *env, jobject o, jlong h) { return H(cmd_copy(P(command, h))); }
void JNI(CloudCommand, nativeFinalize)(JNIEnv *env, jobject o, jlong h) { cmd_free(P(command, h)); }
jint JNI(CloudCommand, nativeGetType)(JNIEnv *env, jobject o, jlong h) { return P(command, h)->type; }

/* ---- SyncCommand ---- */

jbyteArray JNI(SyncCommand, nativeEncode)(JNIEnv *env, jclass c, jlong pl, jlong ed, jlong shadow) {
    wbuf w = {0};
    frame_start(&w, SYNC, P(payload, pl));
    edits_encode(&w, P(edits, ed));
    w_i8(&w, shadow != 0);
    if (shadow) edits_encode(&w, P(edits, shadow));
    return frame_end(env, &w);
}

jlong JNI(SyncCommand, nativeGetShadowEdits)(JNIEnv *env, jobject o, jlong h) {
    return P(command, h)->shadow ? H(edits_dup(P(command, h)->shadow)) : 0;
}

jlong JNI(SyncCommand, nativeGetParentPayload)(JNIEnv *env, jobject o, jlong h) { return H(payload_copy(P(command, h)->pl)); }
jlong JNI(SyncCommand, nativeGetEdits)(JNIEnv *env, jobject o, jlong h) { return H(edits_dup(P(command, h)->ed)); }
void JNI(SyncCommand, nativeFinalize)(JNIEnv *env, jobject o, jlong h) { cmd_free(P(command, h)); }

/* ---- SyncFailedCommand ---- */

jlong JNI(SyncFailedCommand, nativeGetParentPayload)(JNIEnv *env, jobject o, jlong h) { return H(payload_copy(P(command, h)->pl)); }
jint JNI(SyncFailedCommand, nativeGetReason)(JNIEnv *env, jobject o, jlong h) { return P(command, h)->reason; }
void JNI(SyncFailedCommand, nativeFinalize)(JNIEnv *env, jobject o, jlong h) { cmd_free(P(command, h)); }

jbyteArray JNI(SyncFailedCommand, nativeEncode)(JNIEnv *env, jobject o, jlong h) {
    wbuf w = {0};
    frame_start(&w, SYNC_FAILED, P(command, h)->pl);
    w_i32(&w, P(command, h)->reason);
    return frame_end(env, &w);
}

/* ---- SequenceUpdatedCommand ---- */

jlong JNI(SequenceUpdatedCommand, nativeGetParentPayload)(JNIEnv *env, jobject o, jlong h) { return H(payload_copy(P(command, h)->pl)); }
void JNI(SequenceUpdatedCommand, nativeFinalize)(JNIEnv *env, jobject o, jlong h) { cmd_free(P(command, h)); }

jbyteArray JNI(SequenceUpdatedCommand, nativeEncode)(JNIEnv *env, jobject o, jlong h) {
    wbuf w = {0};
    frame_start(&w, SEQUENCE_UPDATED, P(command, h)->pl);
    return frame_end(env, &w);
}
