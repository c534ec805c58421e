// Replacement for the Wikipedia API (w/api.php, action=query with extracts, page images and urls) that semantic ink
// asks for the details of its entities, which can't be reached here. It answers from the entries a run or test loads
// through put: each asked title (titles=A|B, matched without regard to case) that has an entry comes back as a page
// with its title, extract, full url and, when given, its image as original and as thumbnail (pithumbsize wide).
// With redirects=1, an asked title loaded through redirect comes back as the page it leads to, listed under redirects.
package com.renreria.replacement;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WikipediaService {
    private static final Map<String, Map<String, Object>> pages = new ConcurrentHashMap<>();  // lower-case title -> page
    private static final Map<String, String> redirects = new ConcurrentHashMap<>();  // lower-case title -> title it leads to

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

    /** Makes a title lead to the page of another title, as a redirect page does. */
    public static void redirect(String from, String to) {
        redirects.put(from.toLowerCase(Locale.ROOT), to);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Map<String, Object> found = new LinkedHashMap<>();
        List<Map<String, String>> redirected = new ArrayList<>();
        for (String title : query.getOrDefault("titles", "").split("\\|")) {
            String target = "1".equals(query.get("redirects")) ? redirects.get(title.toLowerCase(Locale.ROOT)) : null;
            if (target != null) redirected.add(Map.of("from", title, "to", target));
            Map<String, Object> page = pages.get((target != null ? target : title).toLowerCase(Locale.ROOT));
            if (page == null) continue;
            Map<String, Object> answer = new LinkedHashMap<>(page);
            Object image = answer.remove("image");
            if (image != null) {
                answer.put("original", Map.of("source", image));
                answer.put("thumbnail", Map.of("source", image, "width", Integer.parseInt(query.getOrDefault("pithumbsize", "0"))));
            }
            found.put(String.valueOf(page.get("pageid")), answer);
        }
        ReplacementServer.send(exchange, 200, new Gson().toJson(Map.of("query", Map.of("pages", found, "redirects", redirected))).getBytes(StandardCharsets.UTF_8));
    }
}
