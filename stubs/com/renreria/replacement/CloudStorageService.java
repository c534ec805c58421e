// Replacement for the cloud storage service (the app's NimbusCloudApi: documents, directories, tags, migration
// records, error reports; and the WILL 2 download links of NimbusDownloadApi), which can't be had here. Per user of
// the bearer token (SignInService.userOf; no user: 401) it keeps what the app uploads: each document as the WILL 2
// bytes sent, with its version; directories and tags with their document ids and sync info; the migration records
// that uploads naming a legacy id make; error reports. It answers from that store only. Download links need no token.
package com.renreria.replacement;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Serves the storage routes from per-user in-memory stores: install creates the single instance
 * and sends every /storage/ request to serve. serve splits the path after /storage/, answers will2
 * downloads by searching every store, then resolves the token's user and dispatches on the first
 * path segment plus the HTTP method. Handlers return an Integer for a status with an empty body, a
 * BadRequest for a 400 with a JSON body, or any other object, which Gson serializes as the 200
 * body. serve is synchronized on the instance, and the static accessors lock that same object, so
 * no read sees half of a request applied; install must run before any of them.
 */
public final class CloudStorageService {
    /**
     * Id of the implicit top directory: directories created without a parentId get it, and
     * directory GET accepts it even though no Entry has this id.
     */
    private static final String ROOT = "root";
    private static CloudStorageService instance;

    private final Gson gson = new Gson();
    private final String base;
    /**
     * Filled lazily by store(), which both requests and the static accessors call, so asking about
     * an unseen user creates an empty store for it.
     */
    private final Map<String, Store> stores = new HashMap<>();  // user id -> store
    /**
     * Counts only requests that pass the token check; will2 downloads and 401 answers are not
     * counted, while 404 and 400 answers are.
     */
    private int requests;

    /**
     * version starts at 0 and write() raises it by one per upload, so a new document answers
     * version 1; title is re-read from the uploaded JSON on every write.
     */
    private static final class Document {
        final String id = UUID.randomUUID().toString(), created = now();
        String title, modified;
        int version;
        byte[] will2;
    }

    private static final class Entry {  // a directory or a tag
        final String id = UUID.randomUUID().toString();
        String label, parentId, lastModified = now();
        Boolean favourite;
        /**
         * May list ids that are not in the store, because PATCH and sync info add ids unchecked;
         * documentsOf skips those ids when answering.
         */
        List<String> documents = new ArrayList<>();
        Map<String, String> properties;
    }

    private static final class Store {
        /**
         * LinkedHashMaps keep insertion order, so listings come back in creation order.
         */
        final Map<String, Document> documents = new LinkedHashMap<>();
        final Map<String, Entry> directories = new LinkedHashMap<>(), tags = new LinkedHashMap<>();
        final List<Map<String, Object>> migrationRecords = new ArrayList<>();
        final List<JsonElement> errorReports = new ArrayList<>();
    }

    private CloudStorageService(String base) {
        this.base = base;
    }

    public static void install(ReplacementServer server) {
        // A second install replaces the instance and so drops every store the earlier one held.
        instance = new CloudStorageService(server.baseUrl());
        server.handle("/storage/", instance::serve);
    }

    /** The user's documents: id -> WILL 2 bytes as last uploaded. */
    public static Map<String, byte[]> documents(String userId) {
        synchronized (instance) {
            // The returned map is new, but its byte arrays are the stored ones.
            return instance.store(userId).documents.values().stream().collect(Collectors.toMap(d -> d.id, d -> d.will2));
        }
    }

    /** The user's tags, or with directories true their directories: label -> document ids. */
    public static Map<String, List<String>> labels(String userId, boolean directories) {
        synchronized (instance) {
            Store store = instance.store(userId);
            // Each document list is copied; two entries with the same label make toMap throw
            // IllegalStateException.
            return (directories ? store.directories : store.tags).values().stream()
                    .collect(Collectors.toMap(e -> e.label, e -> new ArrayList<>(e.documents)));
        }
    }

    /** How many requests with a valid token were answered. */
    public static int requests() {
        synchronized (instance) {
            return instance.requests;
        }
    }

    private Store store(String user) {
        return stores.computeIfAbsent(user, k -> new Store());
    }

    private static String now() {
        return Instant.now().toString();
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        // For example /storage/directory/abc/documents gives [directory, abc, documents]: path[0]
        // names the resource, path[1] an id and path[2] a sub-resource.
        String[] path = exchange.getRequestURI().getPath().substring("/storage/".length()).split("/");
        String method = exchange.getRequestMethod();
        // Downloads are matched before the token check and search all users' stores, so a preview
        // link works without Authorization; the version query parameter is ignored and the current
        // bytes are sent.
        if (path[0].equals("will2") && method.equals("GET")) {
            for (Store store : stores.values()) {
                Document document = store.documents.get(path[1]);
                if (document != null) {
                    ReplacementServer.send(exchange, 200, document.will2);
                    return;
                }
            }
            ReplacementServer.send(exchange, 404, new byte[0]);
            return;
        }
        // String.valueOf turns a missing header into the text "null", so userOf always receives a
        // non-null string.
        String user = SignInService.userOf(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (user == null) {
            ReplacementServer.send(exchange, 401, new byte[0]);
            return;
        }
        requests++;
        Store store = store(user);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = ReplacementServer.readBody(exchange);
        // id is null on routes without a second segment, such as /storage/tag; a lookup by a null
        // id finds nothing, so those handlers answer 404.
        String id = path.length > 1 ? path[1] : null;
        boolean ofDocuments = path.length > 2 && path[2].equals("documents");
        Object answer;
        // The switch key is the resource and the method, for example "tag PATCH"; any pair not
        // listed answers 404.
        switch (path[0] + " " + method) {
            case "document GET":
                answer = store.documents.values().stream().map(this::preview).collect(Collectors.toList());
                break;
            case "document POST":
                answer = addDocument(store, body, query.get("legacyDocumentId"));
                break;
            case "document PUT":
                answer = updateDocument(store.documents.get(id), body, query);
                break;
            case "document DELETE":
                answer = deleteDocument(store, store.documents.get(id));
                break;
            case "directory GET":
                // With a third segment "full", each child directory also lists its documents;
                // otherwise the children carry empty document lists.
                answer = directory(store, id, path.length > 2 && path[2].equals("full"));
                break;
            case "directory PUT":
                answer = addDirectory(store, body, query.get("legacyId"));
                break;
            case "tag GET":
                answer = store.tags.values().stream().map(this::tag).collect(Collectors.toList());
                break;
            case "tag PUT":
                // A tag PUT always creates a new Entry, even when the body names an existing tag,
                // and the answer reports isNew true.
                answer = status(update(new Entry(), body, false, store.tags), true);
                break;
            case "directory PATCH":
            case "tag PATCH":
            case "directory DELETE":
            case "tag DELETE":
                // A third segment "documents" applies the change to the entry's document list
                // instead of to the entry itself.
                answer = changeEntry((path[0].equals("tag") ? store.tags : store.directories), id, method, ofDocuments, body);
                break;
            case "migration-record GET":
                answer = store.migrationRecords;
                break;
            case "error-logger POST":
                // The report is stored as parsed JSON and answered at once with an empty 200,
                // skipping the shared answer handling below.
                store.errorReports.add(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
                ReplacementServer.send(exchange, 200, new byte[0]);
                return;
            default:
                answer = 404;
        }
        if (answer instanceof Integer) {
            ReplacementServer.send(exchange, (Integer) answer, new byte[0]);
        } else if (answer instanceof BadRequest) {
            ReplacementServer.send(exchange, 400, gson.toJson(((BadRequest) answer).body).getBytes(StandardCharsets.UTF_8));
        } else {
            ReplacementServer.send(exchange, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A 400 answer with a JSON body. */
    private static final class BadRequest {
        final Map<String, Object> body;

        BadRequest(Map<String, Object> body) {
            this.body = body;
        }
    }

    /**
     * A legacy id already recorded for a document that still exists is refused with a 400 carrying
     * that document's id and version; if the recorded document was deleted, the upload goes ahead
     * and addRecord replaces the stale record.
     */
    private Object addDocument(Store store, byte[] will2, String legacyId) {
        Map<String, Object> record = record(store, legacyId, "document");
        if (record != null && store.documents.containsKey(record.get("nimbusId"))) {
            Document migrated = store.documents.get(record.get("nimbusId"));
            return new BadRequest(map("errorMessage", "Document already migrated", "nimbusId", migrated.id, "legacyId", legacyId,
                    "versionNumber", migrated.version));
        }
        Document document = new Document();
        store.documents.put(document.id, document);
        write(document, will2);
        if (legacyId != null) {
            addRecord(store, legacyId, document.id, "document");
        }
        return documentStatus(document, false);
    }

    /**
     * For example, a stored version 3 accepts versionNumber=3 and moves to 4, while
     * versionNumber=2 gets 409 unless force=true.
     */
    private Object updateDocument(Document document, byte[] will2, Map<String, String> query) {
        if (document == null) {
            return 404;
        }
        // Without force, the update must be based on the current version.
        if (!Boolean.parseBoolean(query.get("force")) && !String.valueOf(document.version).equals(query.get("versionNumber"))) {
            return 409;
        }
        write(document, will2);
        return documentStatus(document, false);
    }

    /**
     * Removing the id from every directory and tag also bumps lastModified on each entry that held
     * it; the answer carries the last version with deleted true.
     */
    private Object deleteDocument(Store store, Document document) {
        if (document == null) {
            return 404;
        }
        store.documents.remove(document.id);
        for (Entry entry : store.directories.values()) {
            removeDocument(entry, document.id);
        }
        for (Entry entry : store.tags.values()) {
            removeDocument(entry, document.id);
        }
        return documentStatus(document, true);
    }

    private static void removeDocument(Entry entry, String documentId) {
        // lastModified changes only when the id was actually listed.
        if (entry.documents.remove(documentId)) {
            entry.lastModified = now();
        }
    }

    private void write(Document document, byte[] will2) {
        // The body must be a JSON object; a missing or JSON-null title clears the stored title.
        JsonObject content = JsonParser.parseString(new String(will2, StandardCharsets.UTF_8)).getAsJsonObject();
        document.title = content.has("title") && !content.get("title").isJsonNull() ? content.get("title").getAsString() : null;
        document.will2 = will2;
        document.version++;
        document.modified = now();
    }

    private Object addDirectory(Store store, byte[] body, String legacyId) {
        // Same migration check as addDocument, keyed by type "group" instead of "document".
        Map<String, Object> record = record(store, legacyId, "group");
        if (record != null && store.directories.containsKey(record.get("nimbusId"))) {
            Entry migrated = store.directories.get(record.get("nimbusId"));
            return new BadRequest(map("errorMessage", "Directory already migrated", "nimbusId", migrated.id, "legacyId", legacyId,
                    "lastModified", migrated.lastModified));
        }
        // touch is false, so a new directory's lastModified stays at its creation time.
        Entry directory = update(new Entry(), body, false, store.directories);
        if (directory.parentId == null) {
            directory.parentId = ROOT;
        }
        if (legacyId != null) {
            addRecord(store, legacyId, directory.id, "group");
        }
        return status(directory, true);
    }

    /** PATCH and DELETE of a directory or tag, or of its document list. */
    private Object changeEntry(Map<String, Entry> entries, String id, String method, boolean ofDocuments, byte[] body) {
        Entry entry = entries.get(id);
        if (entry == null) {
            return 404;
        }
        // The ids are removed first so that PATCH re-adds them at the end without duplicates,
        // while DELETE only removes them; for example [a, b] patched with [b, c] becomes [a, b,
        // c].
        if (ofDocuments) {
            List<String> ids = gson.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<List<String>>() { }.getType());
            entry.documents.removeAll(ids);
            if (method.equals("PATCH")) {
                entry.documents.addAll(ids);
            }
            entry.lastModified = now();
            return status(entry, false);
        }
        // Only this entry is removed; directories naming it as parentId and the documents it
        // listed stay in the store.
        if (method.equals("DELETE")) {
            entries.remove(id);
            return status(entry, false);
        }
        // A plain PATCH merges the sync info, bumps lastModified and answers isNew false.
        return status(update(entry, body, true, entries), false);
    }

    /** Applies the sync info sent (DirectorySyncInfo or TagSyncInfo): absent fields stay as they are. */
    private Entry update(Entry entry, byte[] body, boolean touch, Map<String, Entry> entries) {
        JsonObject info = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (info.has("name")) {
            entry.label = info.get("name").getAsString();
        }
        if (info.has("parentId")) {
            entry.parentId = info.get("parentId").getAsString();
        }
        if (info.has("isFavourite")) {
            entry.favourite = info.get("isFavourite").getAsBoolean();
        }
        if (info.has("documentIds")) {
            // documentIds replaces the whole list, and any null ids in the JSON are dropped.
            entry.documents = gson.fromJson(info.get("documentIds"), new TypeToken<List<String>>() { }.getType());
            entry.documents.removeIf(java.util.Objects::isNull);
        }
        if (info.has("properties")) {
            entry.properties = gson.fromJson(info.get("properties"), new TypeToken<Map<String, String>>() { }.getType());
        }
        if (touch) {
            entry.lastModified = now();
        }
        // Putting by id registers a new entry, or rewrites an existing one in place without
        // changing its position in the map.
        entries.put(entry.id, entry);
        return entry;
    }

    /**
     * The root answer lists every stored document plus the directories whose parentId is root, and
     * it gets a fresh lastModified on each call; any other unknown id gives 404.
     */
    private Object directory(Store store, String id, boolean full) {
        Entry directory = store.directories.get(id);
        if (directory == null && !ROOT.equals(id)) {
            return 404;
        }
        List<Map<String, Object>> children = store.directories.values().stream().filter(d -> id.equals(d.parentId))
                .map(d -> map("id", d.id, "isFavourite", d.favourite, "label", d.label, "lastModified", d.lastModified,
                        "documents", full ? documentsOf(store, d.documents) : List.of()))
                .collect(Collectors.toList());
        if (directory == null) {
            return map("directories", children, "documents", documentsOf(store, store.documents.keySet()), "id", ROOT,
                    "label", ROOT, "lastModified", now());
        }
        return map("directories", children, "documents", documentsOf(store, directory.documents), "id", directory.id,
                "isFavourite", directory.favourite, "label", directory.label, "lastModified", directory.lastModified,
                "parentId", directory.parentId);
    }

    private static List<Map<String, Object>> documentsOf(Store store, java.util.Collection<String> ids) {
        // Ids with no stored document are skipped, and pageIds is always empty here.
        return ids.stream().map(store.documents::get).filter(java.util.Objects::nonNull)
                .map(d -> map("documentId", d.id, "label", d.title, "pageIds", List.of(), "versionNumber", d.version))
                .collect(Collectors.toList());
    }

    private Map<String, Object> preview(Document d) {
        // The link points back to this server's will2 route through base, and lastUploadDate
        // repeats modified.
        return map("documentId", d.id, "documentTitle", d.title, "created", d.created, "modified", d.modified,
                "lastUploadDate", d.modified, "versionNumber", d.version,
                "temporaryWill2JsonLink", base + "/storage/will2/" + d.id + "?version=" + d.version);
    }

    private Map<String, Object> tag(Entry tag) {
        return map("id", tag.id, "label", tag.label, "lastModified", tag.lastModified, "documents", tag.documents);
    }

    private static Map<String, Object> documentStatus(Document document, boolean deleted) {
        return map("documentId", document.id, "versionNumber", document.version, "deleted", deleted);
    }

    private static Map<String, Object> status(Entry entry, boolean isNew) {
        // updatedEntries is the number of document ids the entry now lists, not how many ids
        // changed.
        return map("id", entry.id, "lastModified", entry.lastModified, "isNew", isNew, "updatedEntries", entry.documents.size());
    }

    private static Map<String, Object> record(Store store, String legacyId, String type) {
        // Matches on legacy id and type together, so a document and a directory may share a legacy
        // id.
        return legacyId == null ? null : store.migrationRecords.stream()
                .filter(r -> legacyId.equals(r.get("legacyId")) && type.equals(r.get("type"))).findFirst().orElse(null);
    }

    private static void addRecord(Store store, String legacyId, String nimbusId, String type) {
        // Keeps at most one record per legacy id and type by replacing an older one.
        store.migrationRecords.removeIf(r -> legacyId.equals(r.get("legacyId")) && type.equals(r.get("type")));
        store.migrationRecords.add(map("legacyId", legacyId, "nimbusId", nimbusId, "status", "migrated", "type", type));
    }

    /**
     * Takes alternating keys and values and keeps them in argument order; null values are allowed,
     * and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Keys and values are URL-decoded, a key without '=' maps to an empty string and a repeated
     * key keeps its last value; for example force&versionNumber=3 gives force "" and versionNumber
     * "3", and "" parses as false for force.
     */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
