/*
 * STAND-IN: the ad server. The SDK's real ad servers (config, ad requests, reports, OneWay's ad
 * service) can't be had here, so this small program on the JDK's own HTTP server answers them on
 * loopback from a data folder, and prints every request it gets (reports and tracking hits too).
 * Each endpoint's answer is built from the request and the data folder; see README for the formats.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=com.welretia.adserver.AdServer -Dexec.args="[port] [dataDir]"
 */
package com.welretia.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AdServer {
    public static final int DEFAULT_PORT = 8976;

    /** One request as the handlers see it. */
    public static class Request {
        public String method, path, query, body;
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
        public String param(String name, String def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : v;
        }
    }

    /** One answer: status, content type and bytes. */
    public static class Response {
        public final int status;
        public final String type;
        public final byte[] body;
        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
        public static Response text(String type, String s) {
            return new Response(200, type, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An endpoint: returns null when the request isn't its own. */
    public interface Handler {
        Response handle(AdServer server, Request request) throws Exception;
    }

    public final File dataDir;
    private final HttpServer http;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    /** Every request received, in order ("METHOD path?query body"); tests read it. */
    public final CopyOnWriteArrayList<String> log = new CopyOnWriteArrayList<>();

    public AdServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        // endpoints, one line per area (first match wins; unmatched paths are served from data/files/)
        route("/service/", new ServiceEndpoints());
        route("/oneway/", new OnewayEndpoints());
        route("/adview/", new ConfigEndpoints()); // place-key configs, reports, tracking
        route("/video/", new VideoEndpoints());
        AdEndpoints ads = new AdEndpoints(); route("/bid/", ads).route("/nusoap/", ads); // ad requests of the views, reports
    }

    /** Starts a server on a free loopback port with the default data folder. */
    public static AdServer start() throws IOException {
        return start(0, defaultDataDir());
    }

    public static AdServer start(int port, File dataDir) throws IOException {
        AdServer server = new AdServer(port, dataDir);
        server.http.start();
        return server;
    }

    public static File defaultDataDir() {
        File dir = new File("stubs/adserver/data");
        return dir.isDirectory() ? dir : new File(System.getProperty("user.dir"), "stubs/adserver/data");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL that the host's manifest settings name, e.g. http://127.0.0.1:8976 */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an endpoint for every path that starts with prefix. */
    public AdServer route(String prefix, Handler handler) {
        handlers.put(prefix, handler);
        return this;
    }

    public byte[] readData(String name) throws IOException {
        File f = new File(dataDir, name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private void serve(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
        parseForm(r.query, r.params);
        String type = r.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(r.body, r.params);
        }
        String line = r.method + " " + r.path + (r.query == null ? "" : "?" + r.query)
                + (r.body.isEmpty() ? "" : " " + (r.body.length() > 300 ? r.body.substring(0, 300) + "..." : r.body));
        log.add(line);
        System.out.println("[adserver] " + line);
        Response resp = null;
        try {
            for (Map.Entry<String, Handler> e : handlers.entrySet()) {
                if (r.path.startsWith(e.getKey()) && (resp = e.getValue().handle(this, r)) != null) {
                    break;
                }
            }
            if (resp == null) {
                resp = file(r.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = Response.text("text/plain", String.valueOf(e));
            resp = new Response(500, resp.type, resp.body);
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    /** Creatives and other plain files: data/files/&lt;name&gt;; 404 for anything else. */
    private Response file(String path) throws IOException {
        byte[] data = path.startsWith("/files/") ? readData(path.substring(1)) : null;
        if (data == null) {
            return new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = Files.probeContentType(new File(path).toPath());
        return new Response(200, type == null ? "application/octet-stream" : type, data);
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ignored) {
                // a malformed pair is left out
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = args.length > 1 ? new File(args[1]) : defaultDataDir();
        AdServer server = start(port, data);
        System.out.println("[adserver] listening on " + server.baseUrl() + " with data " + data.getAbsolutePath());
    }
}
