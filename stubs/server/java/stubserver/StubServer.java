// Stand-in for every remote server the app calls, on http://127.0.0.1:18080: the config and
// start-up status server, the video search API instances and category feeds, the HTML results
// page, the special feed, search suggestions, the lyrics site, stream resolution, media files,
// thumbnails and covers, the request form, the update file, the connectivity check, crash reports
// (ACRA) and the usage call. JDK only (com.sun.net.httpserver); answers come from
// stubs/server/data (catalogue.json and media/) by searching, paging and serving bytes.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    public static final String BASE = "http://" + HOST + ":" + PORT;

    /** Results per page of the search API, the category feeds and the HTML results page. */
    static final int PAGE_SIZE = 20;
    /** Entries in the special feed. */
    static final int SPECIAL_SIZE = 10;
    /** Suggestions per answer. */
    static final int SUGGEST_SIZE = 10;

    /** The application the config server serves. */
    static final String APP_ID = "com.krac.elvilor";
    /** Config form: the field with the AES key in plain, and the (encrypted) name of the app id field. */
    static final String KEY_FIELD = "k2";
    static final String PARAM_FIELD = "p";
    /** The config answer is encrypted with the key the request carries and this shared IV. */
    static final String CONFIG_IV = "rjEXxnNrXSQhVdVt";
    /** Reply of the request form to a valid request. */
    static final String REQUEST_ACCEPTED = "OK";

    /** Media stream files by extension: one sample file each, served for every catalogue id. */
    static final String AUDIO_EXT = "mp3";
    static final String VIDEO_EXT = "mp4";

    /** The continuation parameter of the search API and of the HTML results page; the token is a page number. */
    private static final String[] TOKEN_PARAMS = {"pageToken", "page"};

    private StubServer() {
    }

    // ---------------------------------------------------------------------------------------------
    // State, kept by the copy of this class that runs the server. The test hooks below reach it
    // over HTTP (/_stub/...), so they work from any class loader (each Robolectric sandbox loads
    // its own copy of this class) and against a server another process started.

    private static boolean started;
    private static final AtomicInteger status = new AtomicInteger(0);
    private static final Set<String> failing = ConcurrentHashMap.newKeySet();
    private static final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private static final AtomicReference<String> lastReport = new AtomicReference<>(null);
    private static final AtomicReference<Map<String, String>> lastConfigRequest = new AtomicReference<>(null);
    private static final List<Map<String, String>> formLog = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final AtomicBoolean requestsAccepted = new AtomicBoolean(true);
    private static final AtomicInteger usage = new AtomicInteger(0);
    private static final Map<String, String> config = Collections.synchronizedMap(defaultConfig());
    /** Bytes after which the next media body breaks off (-1: none), and the pause between its 1 KB pieces. */
    private static final AtomicInteger mediaCut = new AtomicInteger(-1);
    private static final AtomicInteger mediaPace = new AtomicInteger(0);

    /** The settings the config server hands out; the keys are the ones ConfigFetchTask stores. */
    private static Map<String, String> defaultConfig() {
        Map<String, String> config = new LinkedHashMap<>();
        config.put("instances", "a,b,c");
        config.put("results_url", BASE + "/results?search_query=");
        config.put("app_mode", "0");
        config.put("flags", "");
        return config;
    }

    // ---------------------------------------------------------------------------------------------
    // Start

    /**
     * Starts the server once per JVM on 127.0.0.1:18080 with daemon threads. If the port is
     * already bound (by another process, or by a copy of this class in another class loader),
     * that server is used and nothing starts.
     */
    public static synchronized void start() {
        if (started) return;
        final Catalogue catalogue = Catalogue.load();
        final HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
        } catch (BindException e) {
            started = true;
            return;
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot start", e);
        }
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext("/", new Router(catalogue));
        // HttpServer's dispatcher thread takes the daemon state of the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        started = true;
    }

    /** Starts the server and blocks. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server on " + BASE + " (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------
    // Hooks for tests (each starts the server if needed)

    /**
     * The start-up status /status answers (0 normally; -1: this app version is blocked;
     * Integer.MIN_VALUE: the status server is down and answers 503).
     */
    public static void setStatus(int status) {
        admin("status?value=" + status);
    }

    /** The named search API instances answer with the error key from now on (none: all work). */
    public static void failInstances(String... names) {
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            if (list.length() > 0) list.append(',');
            list.append(name);
        }
        admin("fail?names=" + urlEncode(list.toString()));
    }

    /** Sets one setting of the config answer; null leaves the key out of the answer. */
    public static void setConfig(String key, String value) {
        admin("config?key=" + urlEncode(key) + (value != null ? "&value=" + urlEncode(value) : ""));
    }

    /** Whether the request form accepts valid requests (true by default). */
    public static void setRequestsAccepted(boolean accepted) {
        admin("accept?value=" + accepted);
    }

    /** Every request so far, oldest first, as "METHOD path?query" (raw query; hooks left out). */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        List<String> out = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse(admin("requests"))) out.add((String) o);
        return out;
    }

    /** The body of the last crash report (ACRA posts a form), or null. */
    @SuppressWarnings("unchecked")
    public static String lastReport() {
        return (String) ((Map<String, Object>) Json.parse(admin("report"))).get("body");
    }

    /** The fields of the last crash report, decoded, or an empty map. */
    public static Map<String, String> lastReportFields() {
        String body = lastReport();
        return body == null ? new LinkedHashMap<String, String>() : parseForm(body);
    }

    /** The decrypted fields (name to value) of the last config request answered, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> lastConfigRequest() {
        Object fields = ((Map<String, Object>) Json.parse(admin("config-request"))).get("fields");
        return fields == null ? null : toStrings((Map<String, Object>) fields);
    }

    /** The fields of each request the request form received, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> formRequests() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse(admin("forms"))) out.add(toStrings((Map<String, Object>) o));
        return out;
    }

    /** How many usage calls arrived. */
    public static int usageCount() {
        return Integer.parseInt(admin("usage").trim());
    }

    /**
     * The next media body (200 or 206) breaks off after the given number of bytes: the answer
     * declares its full Content-Length, and the connection drops after that many bytes.
     */
    public static void cutMedia(int bytes) {
        admin("cut?bytes=" + bytes);
    }

    /** Media bodies go out in 1 KB pieces with this pause (ms) between them; 0: at once. */
    public static void paceMedia(int delayMs) {
        admin("pace?ms=" + delayMs);
    }

    /** Back to the first state: status 0, no failing instance, default config, logs emptied. */
    public static void reset() {
        admin("reset");
    }

    private static Map<String, String> toStrings(Map<String, Object> map) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), (String) e.getValue());
        return out;
    }

    /** One call to the running server's hook endpoint; the answer body. */
    private static String admin(String call) {
        start();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BASE + "/_stub/" + call).openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stub server hook failed: " + call, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The hook endpoints, served by the copy of this class that runs the server. */
    private static void hook(HttpExchange ex, String call, Map<String, String> q) throws IOException {
        if (call.equals("status")) {
            status.set(Integer.parseInt(q.get("value").trim()));
        } else if (call.equals("fail")) {
            failing.clear();
            for (String name : q.get("names").split(",")) {
                if (!name.isEmpty()) failing.add(name);
            }
        } else if (call.equals("config")) {
            if (q.containsKey("value")) config.put(q.get("key"), q.get("value"));
            else config.remove(q.get("key"));
        } else if (call.equals("accept")) {
            requestsAccepted.set(Boolean.parseBoolean(q.get("value")));
        } else if (call.equals("requests")) {
            synchronized (requestLog) {
                json(ex, new ArrayList<Object>(requestLog));
            }
            return;
        } else if (call.equals("report")) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("body", lastReport.get());
            json(ex, answer);
            return;
        } else if (call.equals("config-request")) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("fields", lastConfigRequest.get());
            json(ex, answer);
            return;
        } else if (call.equals("forms")) {
            synchronized (formLog) {
                json(ex, new ArrayList<Object>(formLog));
            }
            return;
        } else if (call.equals("usage")) {
            text(ex, 200, "text/plain", String.valueOf(usage.get()));
            return;
        } else if (call.equals("cut")) {
            mediaCut.set(Integer.parseInt(q.get("bytes").trim()));
        } else if (call.equals("pace")) {
            mediaPace.set(Integer.parseInt(q.get("ms").trim()));
        } else if (call.equals("reset")) {
            mediaCut.set(-1);
            mediaPace.set(0);
            status.set(0);
            failing.clear();
            synchronized (config) {
                config.clear();
                config.putAll(defaultConfig());
            }
            requestsAccepted.set(true);
            requestLog.clear();
            formLog.clear();
            lastReport.set(null);
            lastConfigRequest.set(null);
            usage.set(0);
        } else {
            text(ex, 404, "text/plain", "no such hook: " + call);
            return;
        }
        text(ex, 200, "text/plain", "done");
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    private static final class Router implements HttpHandler {
        private final Catalogue catalogue;

        Router(Catalogue catalogue) {
            this.catalogue = catalogue;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            boolean isHook = path.startsWith("/_stub/");
            if (!isHook) requestLog.add(ex.getRequestMethod() + " " + path + (rawQuery != null ? "?" + rawQuery : ""));
            boolean dropped = false;
            try {
                Map<String, String> query = parseForm(rawQuery);
                if (isHook) hook(ex, path.substring("/_stub/".length()), query);
                else if (path.equals("/status")) status(ex);
                else if (path.equals("/config")) config(ex);
                else if (path.equals("/api/search")) apiSearch(ex, query);
                else if (path.equals("/api/category")) apiCategory(ex, query);
                else if (path.equals("/api/details")) apiDetails(ex, query);
                else if (path.equals("/results")) results(ex, query);
                else if (path.equals("/watch")) watch(ex, query);
                else if (path.equals("/special")) special(ex);
                else if (path.equals("/suggest")) suggest(ex, query);
                else if (path.equals("/lyrics/search")) lyricsSearch(ex, query);
                else if (path.startsWith("/lyrics/")) lyricsPage(ex, path.substring("/lyrics/".length()));
                else if (path.equals("/resolve")) resolve(ex, query);
                else if (path.startsWith("/media/redirect/")) mediaRedirect(ex, path.substring("/media/redirect/".length()));
                else if (path.startsWith("/media/")) media(ex, path.substring("/media/".length()));
                else if (path.startsWith("/thumbs/")) image(ex, path.substring("/thumbs/".length()), "jpg");
                else if (path.startsWith("/covers/")) image(ex, path.substring("/covers/".length()), "png");
                else if (path.equals("/request")) requestForm(ex);
                else if (path.equals("/update/app-update.apk")) bytes(ex, 200, "application/vnd.android.package-archive", Catalogue.resource("/update/app-update.apk"));
                else if (path.equals("/ping")) text(ex, 200, "text/plain", "pong");
                else if (path.equals("/reports")) report(ex);
                else if (path.equals("/usage")) usage(ex);
                else text(ex, 404, "text/plain", "not found: " + path);
            } catch (DroppedConnection e) {
                // Thrown on to the server, which closes the connection without ending the answer.
                dropped = true;
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    text(ex, 500, "text/plain", "stub server error: " + e);
                } catch (Exception ignored) {
                    // the answer was already under way
                }
            } finally {
                if (!dropped) ex.close();
            }
        }

        // ----- start-up status and config

        private void status(HttpExchange ex) throws IOException {
            if (status.get() == Integer.MIN_VALUE) text(ex, 503, "text/plain", "down");
            else text(ex, 200, "text/plain", String.valueOf(status.get()));
        }

        /**
         * The form carries the AES key in plain under "k2"; every other name and value is encrypted
         * with that key and the shared IV: "p" carries the application id, "pp" the app version.
         * The answer is the config JSON, encrypted with the same key and IV, in Base64.
         */
        private void config(HttpExchange ex) throws IOException {
            if (!ex.getRequestMethod().equals("POST")) {
                // HTTP requires an Allow header with a 405, but none is sent here, nor with the
                // 405 of the request form or the report endpoint.
                text(ex, 405, "text/plain", "POST only");
                return;
            }
            Map<String, String> form = parseForm(readBody(ex));
            String key = form.get(KEY_FIELD);
            if (key == null || key.length() != 16) {
                text(ex, 400, "text/plain", "no usable key in the form");
                return;
            }
            Map<String, String> plain = new LinkedHashMap<>();
            for (Map.Entry<String, String> field : form.entrySet()) {
                if (field.getKey().equals(KEY_FIELD)) continue;
                String name = decrypt(field.getKey(), key);
                String value = decrypt(field.getValue(), key);
                if (name == null || value == null) {
                    text(ex, 400, "text/plain", "a field does not decrypt with the key");
                    return;
                }
                plain.put(name, value);
            }
            String version = plain.get(PARAM_FIELD + PARAM_FIELD);
            if (!APP_ID.equals(plain.get(PARAM_FIELD)) || version == null || version.isEmpty()) {
                text(ex, 403, "text/plain", "unknown application");
                return;
            }
            lastConfigRequest.set(plain);
            Map<String, Object> answer = new LinkedHashMap<>();
            synchronized (config) {
                answer.putAll(config);
            }
            text(ex, 200, "text/plain", encrypt(Json.write(answer), key));
        }

        // ----- search API (JSON)

        private void apiSearch(HttpExchange ex, Map<String, String> q) throws IOException {
            if (instanceFails(ex, q)) return;
            String query = q.get("q");
            if (query == null) {
                apiError(ex, 400, "q missing");
                return;
            }
            apiPage(ex, catalogue.search(query, restricted(q)), q);
        }

        private void apiCategory(HttpExchange ex, Map<String, String> q) throws IOException {
            if (instanceFails(ex, q)) return;
            String name = q.get("name");
            List<Catalogue.Entry> found = name == null ? null : catalogue.category(name, restricted(q));
            if (found == null || found.isEmpty()) {
                apiError(ex, 404, "no such category: " + name);
                return;
            }
            apiPage(ex, found, q);
        }

        /** Duration and view count of the given ids (comma separated), as the details answer. */
        private void apiDetails(HttpExchange ex, Map<String, String> q) throws IOException {
            if (instanceFails(ex, q)) return;
            String ids = q.get("id");
            if (ids == null) {
                apiError(ex, 400, "id missing");
                return;
            }
            List<Object> items = new ArrayList<>();
            for (String id : ids.split(",")) {
                Catalogue.Entry e = catalogue.find(id.trim());
                if (e == null) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("kind", "video");
                item.put("id", e.id);
                Map<String, Object> content = new LinkedHashMap<>();
                content.put("duration", isoDuration(e.duration));
                item.put("contentDetails", content);
                Map<String, Object> stats = new LinkedHashMap<>();
                stats.put("viewCount", e.views);
                item.put("statistics", stats);
                items.add(item);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("kind", "videoListResponse");
            answer.put("items", items);
            json(ex, answer);
        }

        /** Answers with the error key when the instance is missing or told to fail. */
        private boolean instanceFails(HttpExchange ex, Map<String, String> q) throws IOException {
            String instance = q.get("instance");
            if (instance == null || instance.isEmpty()) {
                apiError(ex, 400, "instance missing");
                return true;
            }
            if (failing.contains(instance)) {
                apiError(ex, 503, "instance " + instance + " is unavailable");
                return true;
            }
            return false;
        }

        /** The error answer: HTTP 200 with the error key, as the instances send it. */
        private void apiError(HttpExchange ex, int code, String message) throws IOException {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", code);
            error.put("message", message);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("error", error);
            json(ex, answer);
        }

        private void apiPage(HttpExchange ex, List<Catalogue.Entry> found, Map<String, String> q) throws IOException {
            int page = pageNumber(q);
            int from = (page - 1) * PAGE_SIZE;
            int to = Math.min(found.size(), from + PAGE_SIZE);
            List<Object> items = new ArrayList<>();
            for (int i = from; i < to; i++) {
                Catalogue.Entry e = found.get(i);
                Map<String, Object> id = new LinkedHashMap<>();
                id.put("kind", "video");
                id.put("videoId", e.id);
                Map<String, Object> snippet = new LinkedHashMap<>();
                snippet.put("publishedAt", e.published);
                snippet.put("channelTitle", e.artist);
                snippet.put("title", e.displayTitle());
                snippet.put("description", e.description);
                Map<String, Object> thumbs = new LinkedHashMap<>();
                thumbs.put("default", thumb(e, "", 120, 90));
                thumbs.put("medium", thumb(e, "_mq", 320, 180));
                thumbs.put("high", thumb(e, "_hq", 480, 360));
                snippet.put("thumbnails", thumbs);
                Map<String, Object> resource = new LinkedHashMap<>();
                resource.put("kind", "video");
                resource.put("videoId", e.id);
                snippet.put("resourceId", resource);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("kind", "searchResult");
                item.put("id", id);
                item.put("snippet", snippet);
                items.add(item);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("kind", "searchListResponse");
            if (to < found.size()) answer.put("nextPageToken", String.valueOf(page + 1));
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("totalResults", found.size());
            info.put("resultsPerPage", PAGE_SIZE);
            answer.put("pageInfo", info);
            answer.put("items", items);
            json(ex, answer);
        }

        private Map<String, Object> thumb(Catalogue.Entry e, String suffix, int width, int height) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("url", BASE + "/thumbs/" + e.id + suffix + ".jpg");
            t.put("width", width);
            t.put("height", height);
            return t;
        }

        // ----- HTML results page

        private void results(HttpExchange ex, Map<String, String> q) throws IOException {
            List<Catalogue.Entry> found;
            String heading;
            if (q.containsKey("search_query")) {
                found = catalogue.search(q.get("search_query"), false);
                heading = "Results for " + q.get("search_query");
            } else if (q.containsKey("category")) {
                found = catalogue.category(q.get("category"), false);
                heading = "Category " + q.get("category");
            } else {
                text(ex, 400, "text/plain", "search_query or category missing");
                return;
            }
            int page = pageNumber(q);
            int from = (page - 1) * PAGE_SIZE;
            int to = Math.min(found.size(), from + PAGE_SIZE);
            String pager = to < found.size()
                    ? "<div class=\"pager\" data-next-page=\"" + (page + 1) + "\"></div>\n" : "";
            StringBuilder html = new StringBuilder();
            html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                    .append(escape(heading)).append("</title></head><body>\n<h1>").append(escape(heading))
                    .append("</h1>\n").append(pager).append("<table class=\"results\">\n");
            // An artist the query names gets a channel row first, as a results page shows one.
            if (page == 1 && q.containsKey("search_query")) {
                String query = Catalogue.normalize(q.get("search_query"));
                for (Catalogue.Entry e : found) {
                    if (!query.isEmpty() && Catalogue.normalize(e.artist).equals(query)) {
                        String channel = BASE + "/channel/" + urlEncode(e.artist);
                        html.append("<tr class=\"result channel\">\n<td><a href=\"").append(channel)
                                .append("\"><img src=\"//").append(HOST).append(':').append(PORT)
                                .append("/thumbs/default.jpg\" alt=\"\"></a></td>\n<td><a class=\"title\" href=\"")
                                .append(channel).append("\">").append(escape(e.artist))
                                .append("</a></td>\n<td>").append(escape(e.artist)).append("</td>\n<td>Channel</td>\n</tr>\n");
                        break;
                    }
                }
            }
            for (int i = from; i < to; i++) {
                Catalogue.Entry e = found.get(i);
                String watch = BASE + "/watch?v=" + urlEncode(e.id);
                html.append("<tr class=\"result\">\n<td><a href=\"").append(watch).append("\"><img src=\"//")
                        .append(HOST).append(':').append(PORT).append("/thumbs/").append(e.id)
                        .append(".jpg\" alt=\"\"></a></td>\n<td><a class=\"title\" href=\"").append(watch)
                        .append("\">").append(escape(e.displayTitle())).append("</a></td>\n<td>").append(escape(e.artist))
                        .append("</td>\n<td><span class=\"duration\">").append(clock(e.duration))
                        .append("</span> &middot; ").append(e.views).append(" views</td>\n</tr>\n");
            }
            html.append("</table>\n").append(pager).append("</body></html>\n");
            text(ex, 200, "text/html; charset=utf-8", html.toString());
        }

        private void watch(HttpExchange ex, Map<String, String> q) throws IOException {
            Catalogue.Entry e = catalogue.find(q.get("v"));
            if (e == null) {
                text(ex, 404, "text/html; charset=utf-8", "<html><body>Video not found</body></html>");
                return;
            }
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(e.title)
                    + "</title></head><body>\n<h1>" + escape(e.title) + "</h1>\n<p>" + escape(e.artist) + " &middot; "
                    + e.views + " views &middot; " + clock(e.duration) + "</p>\n<video controls poster=\"/thumbs/"
                    + e.id + ".jpg\" src=\"/media/" + e.id + "." + VIDEO_EXT + "\"></video>\n<p>"
                    + escape(e.description) + "</p>\n</body></html>\n";
            text(ex, 200, "text/html; charset=utf-8", html);
        }

        // ----- special feed and suggestions

        /** The most viewed entries with their audio file address, as a JSON array. */
        private void special(HttpExchange ex) throws IOException {
            List<Object> items = new ArrayList<>();
            for (Catalogue.Entry e : catalogue.top(SPECIAL_SIZE, false)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("title", e.displayTitle());
                item.put("thumbnail", BASE + "/thumbs/" + e.id + ".jpg");
                item.put("views", String.format(Locale.US, "%,d", e.views));
                item.put("url", mediaUrl(e, AUDIO_EXT));
                items.add(item);
            }
            json(ex, items);
        }

        private void suggest(HttpExchange ex, Map<String, String> q) throws IOException {
            String text = q.containsKey("q") ? q.get("q") : "";
            List<Object> answer = new ArrayList<>();
            answer.add(text);
            answer.add(new ArrayList<Object>(catalogue.suggest(text, SUGGEST_SIZE)));
            json(ex, answer);
        }

        // ----- lyrics

        private void lyricsSearch(HttpExchange ex, Map<String, String> q) throws IOException {
            String query = q.containsKey("q") ? q.get("q") : "";
            List<Catalogue.Entry> found = catalogue.lyricsSearch(query);
            StringBuilder html = new StringBuilder();
            html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Lyrics search</title></head><body>\n")
                    .append("<h1>Lyrics for &quot;").append(escape(query)).append("&quot;</h1>\n<ul class=\"songs\">\n");
            for (Catalogue.Entry e : found) {
                html.append("<li><a class=\"song\" href=\"/lyrics/").append(e.id).append("\">")
                        .append(escape(e.artist)).append(" - ").append(escape(e.title)).append("</a></li>\n");
            }
            if (found.isEmpty()) html.append("<li class=\"none\">No songs found</li>\n");
            html.append("</ul>\n</body></html>\n");
            text(ex, 200, "text/html; charset=utf-8", html.toString());
        }

        /** One song's lyrics page: one block per line. */
        private void lyricsPage(HttpExchange ex, String id) throws IOException {
            Catalogue.Entry e = catalogue.find(id);
            if (e == null || e.lyrics.isEmpty()) {
                text(ex, 404, "text/html; charset=utf-8", "<html><body>No lyrics</body></html>");
                return;
            }
            StringBuilder html = new StringBuilder();
            html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(escape(e.title))
                    .append("</title></head><body>\n<h1>").append(escape(e.artist)).append(" - ")
                    .append(escape(e.title)).append("</h1>\n");
            for (String line : e.lyrics) {
                html.append("<div class=\"lyrics\">").append(escape(line)).append("</div>\n");
            }
            html.append("</body></html>\n");
            text(ex, 200, "text/html; charset=utf-8", html.toString());
        }

        // ----- stream resolution and media

        private void resolve(HttpExchange ex, Map<String, String> q) throws IOException {
            Catalogue.Entry e = catalogue.find(q.get("id"));
            if (e == null) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("error", "unknown id: " + q.get("id"));
                json(ex, 404, error);
                return;
            }
            List<Object> streams = new ArrayList<>();
            Map<String, Object> audio = new LinkedHashMap<>();
            audio.put("type", 1);
            audio.put("url", mediaUrl(e, AUDIO_EXT));
            audio.put("quality", "128k");
            streams.add(audio);
            Map<String, Object> video = new LinkedHashMap<>();
            video.put("type", 0);
            video.put("url", BASE + "/media/" + e.id + "." + VIDEO_EXT);
            video.put("quality", "360p");
            streams.add(video);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("title", e.displayTitle());
            answer.put("cover", BASE + "/covers/" + e.id + ".png");
            answer.put("streams", streams);
            json(ex, answer);
        }

        /** The entry's media address; entries marked "redirect" go through the redirecting path. */
        private String mediaUrl(Catalogue.Entry e, String ext) {
            return BASE + (e.redirect ? "/media/redirect/" : "/media/") + e.id + "." + ext;
        }

        private void mediaRedirect(HttpExchange ex, String name) throws IOException {
            if (mediaFile(name) == null) {
                text(ex, 404, "text/plain", "no such media: " + name);
                return;
            }
            String location = BASE + "/media/" + name;
            ex.getResponseHeaders().set("Location", location);
            text(ex, 302, "text/plain", "Found: " + location);
        }

        private void media(HttpExchange ex, String name) throws IOException {
            String file = mediaFile(name);
            if (file == null) {
                text(ex, 404, "text/plain", "no such media: " + name);
                return;
            }
            String type = file.endsWith(".mp3") ? "audio/mpeg" : file.endsWith(".m4a") ? "audio/mp4" : "video/mp4";
            ranged(ex, type, Catalogue.resource(file));
        }

        /** "<id>.<ext>" of a catalogue id (or alias) and a served extension: the sample file, else null. */
        private String mediaFile(String name) {
            int dot = name.lastIndexOf('.');
            if (dot <= 0) return null;
            String ext = name.substring(dot + 1);
            if (!ext.equals("mp3") && !ext.equals("m4a") && !ext.equals("mp4")) return null;
            if (catalogue.find(urlDecode(name.substring(0, dot))) == null) return null;
            return "/media/sample." + ext;
        }

        /** Thumbnails (/thumbs/<id>[_mq|_hq].jpg, default.jpg) and covers (/covers/<id>.png). */
        private void image(HttpExchange ex, String name, String ext) throws IOException {
            String stem = name.endsWith("." + ext) ? name.substring(0, name.length() - ext.length() - 1) : null;
            if (stem != null && stem.contains("_")) stem = stem.substring(0, stem.indexOf('_'));
            boolean known = stem != null && (stem.equals("default") || catalogue.find(stem) != null);
            if (!known) {
                text(ex, 404, "text/plain", "no such image: " + name);
                return;
            }
            if (ext.equals("jpg")) bytes(ex, 200, "image/jpeg", Catalogue.resource("/media/thumb.jpg"));
            else bytes(ex, 200, "image/png", Catalogue.resource("/media/cover.png"));
        }

        // ----- request form, reports, usage

        private void requestForm(HttpExchange ex) throws IOException {
            if (!ex.getRequestMethod().equals("POST")) {
                text(ex, 405, "text/plain", "POST only");
                return;
            }
            Map<String, String> form = parseForm(readBody(ex));
            formLog.add(form);
            String type = form.get("type");
            String name = form.get("name");
            if (!"1".equals(type) && !"2".equals(type)) {
                text(ex, 200, "text/plain", "INVALID type");
            } else if (name == null || name.trim().length() < 3) {
                text(ex, 200, "text/plain", "INVALID name");
            } else if (!requestsAccepted.get()) {
                text(ex, 200, "text/plain", "CLOSED");
            } else {
                text(ex, 200, "text/plain", REQUEST_ACCEPTED);
            }
        }

        private void report(HttpExchange ex) throws IOException {
            if (!ex.getRequestMethod().equals("POST") && !ex.getRequestMethod().equals("PUT")) {
                text(ex, 405, "text/plain", "POST only");
                return;
            }
            lastReport.set(readBody(ex));
            text(ex, 200, "text/plain", "report received");
        }

        private void usage(HttpExchange ex) throws IOException {
            text(ex, 200, "text/plain", String.valueOf(usage.incrementAndGet()));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** Page number from the continuation parameter (the token is the next page's number); 1 without. */
    private static int pageNumber(Map<String, String> q) {
        for (String name : TOKEN_PARAMS) {
            String token = q.get(name);
            if (token != null) {
                try {
                    return Math.max(1, Integer.parseInt(token.trim()));
                } catch (NumberFormatException e) {
                    return 1;
                }
            }
        }
        return 1;
    }

    private static boolean restricted(Map<String, String> q) {
        return "1".equals(q.get("restricted"));
    }

    /** Byte ranges: "bytes=a-b", "bytes=a-" and "bytes=-n"; 206 with Content-Range, or 416. */
    private static void ranged(HttpExchange ex, String type, byte[] data) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.trim().startsWith("bytes=") || range.contains(",")) {
            mediaBytes(ex, 200, type, data);
            return;
        }
        String spec = range.trim().substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        long start;
        long end;
        try {
            if (dash < 0) throw new NumberFormatException(spec);
            String a = spec.substring(0, dash).trim();
            String b = spec.substring(dash + 1).trim();
            if (a.isEmpty()) {
                long suffix = Long.parseLong(b);
                start = Math.max(0, data.length - suffix);
                end = data.length - 1;
            } else {
                start = Long.parseLong(a);
                end = b.isEmpty() ? data.length - 1 : Math.min(Long.parseLong(b), data.length - 1);
            }
        } catch (NumberFormatException e) {
            mediaBytes(ex, 200, type, data);
            return;
        }
        if (start >= data.length || start > end) {
            h.set("Content-Range", "bytes */" + data.length);
            text(ex, 416, "text/plain", "range not satisfiable");
            return;
        }
        h.set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        mediaBytes(ex, 206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
    }

    /** A media connection that breaks off in the middle of its answer (see cutMedia). */
    private static final class DroppedConnection extends IOException {
        DroppedConnection(String message) {
            super(message);
        }
    }

    /**
     * A media body, paced or broken off as the hooks set. A broken answer still declares the full
     * Content-Length but goes out chunked, so the break reaches the client as a transfer error, as
     * a dropped connection does on a device (the JDK's client reads a short fixed-length body as a
     * plain end).
     */
    private static void mediaBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        int cut = ex.getRequestMethod().equals("HEAD") ? -1 : mediaCut.getAndSet(-1);
        int pace = mediaPace.get();
        if (cut < 0 && pace <= 0) {
            bytes(ex, code, type, body);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (cut >= 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, cut >= 0 ? 0 : body.length);
        OutputStream out = ex.getResponseBody();
        int end = cut >= 0 ? Math.min(cut, body.length) : body.length;
        for (int from = 0; from < end; from += 1024) {
            out.write(body, from, Math.min(1024, end - from));
            out.flush();
            if (pace > 0) {
                try {
                    Thread.sleep(pace);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (cut >= 0) throw new DroppedConnection("media answer broken off after " + end + " bytes");
        out.close();
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        json(ex, 200, value);
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        text(ex, code, "application/json; charset=utf-8", Json.write(value));
    }

    private static void text(HttpExchange ex, int code, String type, String body) throws IOException {
        bytes(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the body with its Content-Length; a HEAD request gets the headers only. */
    private static void bytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** "a=1&b=2" (query or form body), URL-decoded, in order; later repeats win. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(urlDecode(name), urlDecode(value));
        }
        return map;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Seconds as m:ss or h:mm:ss. */
    private static String clock(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** Seconds as an ISO 8601 duration, e.g. PT3M34S. */
    private static String isoDuration(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return "PT" + (h > 0 ? h + "H" : "") + (m > 0 ? m + "M" : "") + (s > 0 || (h == 0 && m == 0) ? s + "S" : "");
    }

    /** AES/CBC/PKCS5Padding with the given key and the shared IV, Base64 (no line breaks). */
    static String encrypt(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(CONFIG_IV.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reverse of encrypt (line breaks in the Base64 allowed); null when it does not decrypt. */
    static String decrypt(String base64, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(CONFIG_IV.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
