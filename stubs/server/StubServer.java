/*
 * Stand-in for the app's own HTTP server (not available here). It keeps its state in memory,
 * seeded from the data folder beside it, serves the static JSON and media files from there, and
 * computes every other answer from that state and the request. Each area of the app registers
 * its endpoints from its own class (CoreApi, AccountApi, AnimeApi, ComicApi, ResourceApi,
 * SearchApi, MainApi).
 *
 * Run: mvn -q compile exec:java [-Dstub.port=8080]; the app then uses
 * -Dcain.baseUrl=http://127.0.0.1:8080/app
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    /** Every path of the app's server starts with this. */
    public static final String ROOT = "/app";

    /** One endpoint: answers a request. */
    public interface Endpoint {
        Reply handle(Request request) throws Exception;
    }

    /** A request: its path below ROOT, decoded query parameters and body. */
    public static class Request {
        public String method, path, remoteAddress;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> headers = new HashMap<>();
        public byte[] body;

        public String get(String name) {
            return query.get(name);
        }

        public String get(String name, String fallback) {
            String value = query.get(name);
            return value == null ? fallback : value;
        }

        public int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }
    }

    /** A reply: status, content type and body. */
    public static class Reply {
        public int status = 200;
        public String type;
        public byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        public static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes());
        }
    }

    public final Store store;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer http;

    public StubServer(int port, File dataDir) throws Exception {
        store = new Store(dataDir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::serve);
        CoreApi.register(this);
        AccountApi.register(this);
        AnimeApi.register(this);
        ComicApi.register(this);
        ResourceApi.register(this);
        SearchApi.register(this);
        MainApi.register(this);
    }

    /** Registers an endpoint under ROOT + path, e.g. "/Login". */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(ROOT + path, endpoint);
    }

    public void start() {
        http.start();
        store.baseUrl = baseUrl();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The app's baseUrl for this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + ROOT;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath();
            request.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            parseQuery(exchange.getRequestURI().getRawQuery(), request.query);
            request.body = readAll(exchange.getRequestBody());
            String type = request.headers.get("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(request.body, "UTF-8"), request.query);
            }
            Endpoint endpoint = endpoints.get(request.path);
            if (endpoint != null) {
                reply = endpoint.handle(request);
            } else {
                reply = staticFile(request.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Files of the data folder: ROOT/Init.json, ROOT/files/cover1.png, ... */
    private Reply staticFile(String path) throws IOException {
        if (!path.startsWith(ROOT + "/") || path.contains("..")) return Reply.notFound();
        File file = new File(store.dataDir, URLDecoder.decode(path.substring(ROOT.length() + 1), "UTF-8"));
        if (!file.isFile()) return Reply.notFound();
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        byte[] body = Files.readAllBytes(file.toPath());
        if (name.endsWith(".json")) {
            body = new String(body, "UTF-8").replace("${base}", baseUrl()).getBytes("UTF-8");
        }
        return new Reply(200, type, body);
    }

    static void parseQuery(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The data folder: -Dstub.data, else stubs/server/data under the working folder. */
    public static File defaultDataDir() {
        return new File(System.getProperty("stub.data", "stubs/server/data"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = new StubServer(port, defaultDataDir());
        server.start();
        System.out.println("Stub server on " + server.baseUrl());
    }
}
