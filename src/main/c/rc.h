/*
 * RenreriaCloud: the native side of com.renreria.cloud (note store, diff sync, sync messages).
 *
 * Every Java handle is a pointer to one of the structs below; each getter that returns a handle
 * returns a fresh copy that the Java wrapper owns and frees in nativeFinalize (0 is a no-op).
 *
 * Byte encoding (all integers big-endian, as java.io.DataOutputStream writes them):
 *   i8/i32/i64   1, 4, 8 bytes;  blob = i32 length + bytes;  strings are UTF-8 blobs
 *   payload      i8 type (1 SEQUENCE, 2 DATA) + content bytes (no length: the whole array;
 *                this is Payload.getEncodedData and the form used in LevelDB keys)
 *   payload seq  (blob payload)* up to the end             (Payload.decodeSequence)
 *   node         blob payload, i32 n, blob tag * n, i32 m, (blob key, blob value) * m
 *   edit         i32 type (1 ADD, -1 DELETE, 0 METADATA_UPDATE), i64 before, i64 after, node
 *   diff         i32 n, edit * n
 *   edits        i64 remote, i32 n, (i64 version, diff) * n                    (DiffSyncEdits)
 *   list         i32 n, node * n
 *   doc          i64 local, list main, list shadow, list backup, edits pending   (DiffSyncDoc)
 *   command      i32 length of the rest, i8 type, body:                (CloudCommand framing)
 *                1 sync: blob payload, edits, i8 hasShadow, [edits shadow]
 *                2 sync failed: blob payload, i32 reason (1..4)
 *                3 sequence updated: blob payload
 *
 * Diff of sequences a -> b: nodes are matched by payload (the longest in-order run of matches is
 * kept). DELETE(before = index in a), METADATA_UPDATE(before = index in a, after = index in b,
 * node = new tags/attributes), ADD(after = index in b, node). Patch applies the updates, then the
 * deletes by descending before, then the adds by ascending after; an update or delete whose
 * index no longer holds its payload uses the nearest node with that payload, or is skipped.
 * Patch keeps duplicate payloads; the store drops them (removeDuplications keeps the first).
 *
 * Diff sync (differential synchronisation with shadows): diff() pushes diff(shadow, main) as a
 * pending group numbered with the local version, bumps it and sets shadow = main. Pending edits
 * carry remote = next version expected from the other side. patch(edits) drops pending groups
 * below edits.remote (acknowledged), applies each group whose version equals the doc's remote
 * version to shadow and main (bumping remote), then backup = shadow. Shadow-as-edits is one group
 * numbered with the local version that adds the whole shadow, remote = the doc's remote version;
 * setShadowAsEdits is the receiving side (its local = edits.remote, its remote = group version).
 * rollbackToBackupShadow sets shadow = backup and drops the pending groups.
 * An unused index is -1. A complete command frame whose body does not decode has type 0.
 */
#ifndef RC_H
#define RC_H

#include <jni.h>
#include <stdint.h>
#include <stddef.h>

typedef struct { uint8_t *p; size_t n; } blob;
typedef struct { int type; blob c; } payload;
typedef struct { payload pl; size_t nt, na; blob *tags, *keys, *vals; } node;
typedef struct { node **v; size_t n, cap; } nlist;
typedef struct { int type; int64_t before, after; node *nd; } nedit;
typedef struct { nedit **v; size_t n, cap; } elist;
typedef struct { int64_t ver; elist e; } egroup;
typedef struct { int64_t remote; size_t n; egroup *g; } edits;

#define H(x) ((jlong)(intptr_t)(x))
#define P(t, h) ((t *)(intptr_t)(h))

/* memory and buffers */
void *xrealloc(void *p, size_t n);
void *xcalloc(size_t n);
void blob_set(blob *b, const void *p, size_t n);
typedef struct { uint8_t *p; size_t n, cap; } wbuf;
typedef struct { const uint8_t *p; size_t n, off; int err; } rbuf;
void w_raw(wbuf *w, const void *p, size_t n);
void w_i8(wbuf *w, int v);
void w_i32(wbuf *w, int32_t v);
void w_i64(wbuf *w, int64_t v);
void w_blob(wbuf *w, const void *p, size_t n);
int r_i8(rbuf *r);
int32_t r_i32(rbuf *r);
int64_t r_i64(rbuf *r);
size_t r_count(rbuf *r);
const uint8_t *r_blob(rbuf *r, size_t *n);

/* JNI helpers */
jbyteArray to_jbytes(JNIEnv *env, const void *p, size_t n);
blob from_jbytes(JNIEnv *env, jbyteArray a);
jstring to_jstring(JNIEnv *env, const blob *b);
blob from_jstring(JNIEnv *env, jstring s);
void call_nodeutils(JNIEnv *env, int which, jobject target, jlong h);
void call_nodeutils_tag(JNIEnv *env, jobject set, const blob *tag);
void call_nodeutils_attr(JNIEnv *env, jobject map, const blob *k, const blob *v);
jbyteArray wbuf_to_jbytes(JNIEnv *env, wbuf *w);
enum { CB_NODE, CB_NODE_EDIT, CB_PAYLOAD };

/* models */
payload *payload_new(int type, const void *p, size_t n);
payload *payload_copy(const payload *s);
payload *payload_decode(const uint8_t *p, size_t n);
void payload_free(payload *p);
int payload_eq(const payload *a, const payload *b);
void payload_encode(wbuf *w, const payload *p);
node *node_new(const payload *pl);
node *node_copy(const node *s);
void node_free(node *n);
int node_eq(const node *a, const node *b);
void node_encode(wbuf *w, const node *n);
node *node_decode(rbuf *r);
nedit *nedit_new(int type, int64_t before, int64_t after, const node *nd);
nedit *nedit_copy(const nedit *s);
void nedit_free(nedit *e);

/* edit groups (rc_diffsync.c) */
void edits_clear(edits *e);
void edits_copy(edits *d, const edits *s);
void edits_encode(wbuf *w, const edits *e);
int edits_decode(rbuf *r, edits *e);

#endif
