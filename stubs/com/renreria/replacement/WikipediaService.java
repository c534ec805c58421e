// Replacement for the Wikipedia API (w/api.php, action=query with extracts, page images and urls) that semantic ink
// asks for the details of its entities, which can't be reached here. It answers from the entries a run or test loads
// through put: each asked title (titles=A|B, matched without regard to case) that has an entry comes back as a page
// with its title, extract, full url and, when given, its image as original and as thumbnail (pithumbsize wide).
package com.renreria.replacement;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WikipediaService {
    private static final Map<String, Map<String, Object>> pages = new ConcurrentHashMap<>();  // lower-case title -> page

    public static void install(ReplacementServer server) {
        server.handle("/w/api.php", WikipediaService::serve);
    }

    /** Loads an entry; image may be null. */
    public static void put(String title, String extract, String url, String image) {
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageid", pages.size() + 1);
        page.put("title", title);
        page.put("extract", extract);
        page.put("fullurl", url);
        page.put("image", image);
        pages.put(title.toLowerCase(Locale.ROOT), page);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Map<String, Object> found = new LinkedHashMap<>();
        for (String title : query.getOrDefault("titles", "").split("\\|")) {
            Map<String, Object> page = pages.get(title.toLowerCase(Locale.ROOT));
            if (page == null) continue;
            Map<String, Object> answer = new LinkedHashMap<>(page);
            Object image = answer.remove("image");
            if (image != null) {
                answer.put("original", Map.of("source", image));
                answer.put("thumbnail", Map.of("source", image, "width", Integer.parseInt(query.getOrDefault("pithumbsize", "0"))));
            }
            found.put(String.valueOf(page.get("pageid")), answer);
        }
        ReplacementServer.send(exchange, 200, new Gson().toJson(Map.of("query", Map.of("pages", found))).getBytes(StandardCharsets.UTF_8));
    }
}
