/*
 * Stand-in for the maker's servers (not the maker's code): a small local HTTP server that the app
 * reaches through its "server_url" setting, so runs need no outside service. It keeps no canned
 * answers: files come from the data folder given on the command line.
 *
 *   java stubs/server/MakerStandIn.java <port> <dataDir>
 *
 * Endpoints (data folder layout in brackets):
 *   GET  /pay-info?android_id=ID      licence server: always the answer for an unregistered device
 *   POST /register?android_id=ID      registration: accepted, changes nothing (the licence stays refused)
 *   GET  /repos/{owner}/{repo}/contents/{path}   GitHub-contents-like [github/{owner}/{repo}/{path}]:
 *                                      JSON with base64 content, sha, download_url; ETag / If-None-Match; 404 when missing
 *   PUT  /repos/{owner}/{repo}/contents/{path}   writes it (token and current sha required, as GitHub does)
 *   GET  /raw/{owner}/{repo}/{ref}/{path}        the download_url of a contents entry
 *   GET  /code/{code}                 short-code service [codes/{code}]
 *   GET  /r2/{path}                   R2 files, X-API-Key required [r2/{path}]
 *   GET  /m3u/{name}                  named playlists, X-API-Key required [m3u/{name}]
 *   POST /crash-log                   stores the log [crash-logs/]
 *   POST /log-android-id              appends the JSON line [android-ids.log]
 *   GET  /{file}                      any other file in the folder (version.json, the APK)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MakerStandIn {
    private static Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        data = Path.of(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath().normalize();
        Files.createDirectories(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", MakerStandIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Maker stand-in on port " + port + ", data " + data);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            System.out.println(method + " " + ex.getRequestURI());
            Matcher m;
            if (path.equals("/pay-info")) {
                String id = param(query, "android_id");
                send(ex, 200, "text/plain", "androidId:" + id + ",date:,reply:");
            } else if (path.equals("/register") && method.equals("POST")) {
                ex.getRequestBody().readAllBytes();
                send(ex, 200, "application/json", "{\"ok\":true}");
            } else if ((m = Pattern.compile("^/repos/([^/]+/[^/]+)/contents/(.+)$").matcher(path)).matches()) {
                contents(ex, method, decode(m.group(1)), decode(m.group(2)));
            } else if ((m = Pattern.compile("^/raw/([^/]+/[^/]+)/[^/]+/(.+)$").matcher(path)).matches()) {
                file(ex, resolve("github/" + decode(m.group(1)) + "/" + decode(m.group(2))));
            } else if (path.startsWith("/code/")) {
                file(ex, resolve("codes/" + decode(path.substring(6))));
            } else if (path.startsWith("/r2/") || path.startsWith("/m3u/")) {
                String key = ex.getRequestHeaders().getFirst("X-API-Key");
                if (key == null || key.isBlank()) send(ex, 401, "application/json", "{\"error\":\"missing X-API-Key\"}");
                else file(ex, resolve(path.substring(1, path.indexOf('/', 1)) + "/" + decode(path.substring(path.indexOf('/', 1) + 1))));
            } else if (path.equals("/crash-log") && method.equals("POST")) {
                Path dir = Files.createDirectories(data.resolve("crash-logs"));
                Files.write(dir.resolve(System.currentTimeMillis() + ".txt"), ex.getRequestBody().readAllBytes());
                send(ex, 200, "application/json", "{\"ok\":true}");
            } else if (path.equals("/log-android-id") && method.equals("POST")) {
                byte[] line = (new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8);
                Files.write(data.resolve("android-ids.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(ex, 200, "application/json", "{\"ok\":true}");
            } else if (method.equals("GET")) {
                file(ex, resolve(decode(path.substring(1))));
            } else {
                send(ex, 405, "text/plain", "method not allowed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
        }
    }

    /** GitHub contents API over github/{owner}/{repo}/{path}; one branch, so ref is ignored. */
    private static void contents(HttpExchange ex, String method, String repo, String path) throws Exception {
        Path f = resolve("github/" + repo + "/" + path);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (method.equals("GET")) {
            if (f == null || !Files.isRegularFile(f)) { send(ex, 404, "application/json", "{\"message\":\"Not Found\"}"); return; }
            byte[] bytes = Files.readAllBytes(f);
            String sha = sha(bytes);
            String etag = "\"" + sha + "\"";
            ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) { ex.sendResponseHeaders(304, -1); return; }
            String json = "{\"name\":" + q(f.getFileName().toString()) + ",\"path\":" + q(path) + ",\"sha\":" + q(sha)
                + ",\"size\":" + bytes.length + ",\"encoding\":\"base64\",\"content\":" + q(Base64.getMimeEncoder().encodeToString(bytes))
                + ",\"download_url\":" + q("http://" + host + "/raw/" + repo + "/main/" + path) + "}";
            send(ex, 200, "application/json", json);
        } else if (method.equals("PUT")) {
            if (ex.getRequestHeaders().getFirst("Authorization") == null) { send(ex, 401, "application/json", "{\"message\":\"Requires authentication\"}"); return; }
            if (f == null) { send(ex, 404, "application/json", "{\"message\":\"Not Found\"}"); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String content = field(body, "content");
            String given = field(body, "sha");
            if (content == null) { send(ex, 422, "application/json", "{\"message\":\"content missing\"}"); return; }
            boolean exists = Files.isRegularFile(f);
            if (exists && !sha(Files.readAllBytes(f)).equals(given)) { send(ex, 409, "application/json", "{\"message\":\"sha does not match\"}"); return; }
            byte[] bytes = Base64.getMimeDecoder().decode(content);
            Files.createDirectories(f.getParent());
            Files.write(f, bytes);
            send(ex, exists ? 200 : 201, "application/json", "{\"content\":{\"path\":" + q(path) + ",\"sha\":" + q(sha(bytes)) + "}}");
        } else {
            send(ex, 405, "application/json", "{\"message\":\"Method not allowed\"}");
        }
    }

    private static void file(HttpExchange ex, Path f) throws IOException {
        if (f == null || !Files.isRegularFile(f)) { send(ex, 404, "text/plain", "Not Found"); return; }
        String name = f.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
            : name.endsWith(".m3u") || name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(f);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** A path inside the data folder, or null when it would leave it. */
    private static Path resolve(String rel) {
        Path p = data.resolve(rel).normalize();
        return p.startsWith(data) ? p : null;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Git's blob id, which GitHub reports as a file's sha. */
    private static String sha(byte[] bytes) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(("blob " + bytes.length + "\0").getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(md.digest(bytes));
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String param(String query, String name) {
        if (query == null) return "";
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && decode(part.substring(0, eq)).equals(name)) return decode(part.substring(eq + 1));
        }
        return "";
    }

    /** A string field of a flat JSON object (the PUT bodies the app sends). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\n", "\n").replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
    }
}
