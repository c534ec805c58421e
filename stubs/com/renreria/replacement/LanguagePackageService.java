// Replacement for the CDN that serves the handwriting recognition language packages (GET <base>/<prefix>-<lang>.zip,
// see DownloadLanguageWorker). It answers from the packages put in through put(language, zip), 404 for any other.
package com.renreria.replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LanguagePackageService {
    private static final String PATH = "/myscript-resources/iink-1.1/";
    private static final String PREFIX = "myscript-iink-recognition-text-";
    private static final Map<String, byte[]> packages = new ConcurrentHashMap<>(); // language -> zip

    public static void install(ReplacementServer server) {
        server.handle(PATH, LanguagePackageService::serve);
    }

    /** Serves this zip as the package of the language (e.g. "de_DE"). */
    public static void put(String language, byte[] zip) {
        packages.put(language, zip);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        byte[] zip = name.startsWith(PREFIX) && name.endsWith(".zip")
                ? packages.get(name.substring(PREFIX.length(), name.length() - 4)) : null;
        if (zip == null) {
            ReplacementServer.send(exchange, 404, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        }
    }
}
