// Replacement for the app's servers (update, cloud storage, search/export, language download, Wikipedia, old sync,
// sign-in), which can't be had here: one small HTTP server on this machine. The app reaches it when the system
// property "mate.server" holds its base address (see MateConfiguration.serverUrl). Each service registers a
// handler under its path; what it serves is put in by calls (put) or read from a folder (load).
package com.renreria.replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class ReplacementServer {
    private static ReplacementServer running;

    private final HttpServer server;
    /** Plain documents served as they were put: path -> body. */
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();

    private ReplacementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serveDocument);
        server.start();
    }

    /** Starts the server once per process on the given port (0: any free port) and points the app at it. */
    public static synchronized ReplacementServer start(int port) throws IOException {
        if (running == null) {
            running = new ReplacementServer(port);
            SignInService.install(running);
            CloudStorageService.install(running);
            OldSyncService.install(running);
            LanguagePackageService.install(running);
            SearchService.install(running);
            WikipediaService.install(running);
            System.setProperty("mate.server", running.baseUrl());
        }
        return running;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a service under a path prefix, e.g. "/storage/". */
    public void handle(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    public void put(String path, String body) {
        documents.put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public void remove(String path) {
        documents.remove(path);
    }

    /** Serves every file under folder at its relative path. */
    public void load(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                documents.put("/" + folder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
    }

    private void serveDocument(HttpExchange exchange) throws IOException {
        byte[] body = documents.get(exchange.getRequestURI().getPath());
        if (body == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, body);
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
