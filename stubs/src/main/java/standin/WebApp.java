/*
 * Stand-in for the web application that hosts the applets' page, which cannot be had here.
 * It serves the documents to sign (GET /docs/<name>, for Sign.DataSource=URL), receives the
 * form-encoded outcomes of ActApplet.postData (POST /post/sign, /post/setup, any /post/<kind>),
 * keeps each one in memory and as files in a folder (fields as .properties, the envelope as
 * text and as DER .p7m), and answers the absolute address of a result page that it serves too
 * (GET /result/<n>).
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebApp {

    /** One POST received. */
    public static final class Post {
        private final int number;
        private final String kind, resultUrl;
        private final Instant time = Instant.now();
        private final Map<String, String> fields;
        private final Path file;

        Post(int number, String kind, Map<String, String> fields, String resultUrl, Path file) {
            this.number = number; this.kind = kind; this.fields = fields;
            this.resultUrl = resultUrl; this.file = file;
        }
        public int number() { return number; }
        /** The path part after /post/, e.g. "sign" or "setup". */
        public String kind() { return kind; }
        public Instant time() { return time; }
        /** Every form field, decoded (a repeated name keeps its last value). */
        public Map<String, String> fields() { return fields; }
        public String field(String name) { return fields.get(name); }
        public String errorCode() { return fields.get("ErrorCode"); }
        public String errorDesc() { return fields.get("ErrorDesc"); }
        /** The envelope's text for a signature (PEM, or bare base64 for a stream envelope), else null. */
        public String envelope() { return fields.get("Envelope"); }
        /** The envelope decoded to DER (PEM lines and blanks dropped), else null. */
        public byte[] envelopeDer() { return der(envelope()); }
        public String resultUrl() { return resultUrl; }
        /** The .properties file that holds the fields. */
        public Path file() { return file; }
    }

    private final int requestedPort;
    private final Path docs, postsDir;
    private final List<Post> posts = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;
    private int nextNumber;

    /** @param port 0 for a free port; @param docs folder served under /docs/; @param posts folder the posts are written to */
    public WebApp(int port, Path docs, Path posts) {
        this.requestedPort = port;
        this.docs = docs.toAbsolutePath().normalize();
        this.postsDir = posts.toAbsolutePath().normalize();
    }

    public synchronized void start() throws IOException {
        Files.createDirectories(postsDir);
        // Numbers go on from the files of an earlier run, so none is overwritten.
        try (Stream<Path> s = Files.list(postsDir)) {
            nextNumber = 1 + s.map(p -> p.getFileName().toString()).filter(n -> n.matches("post-\\d+-.*"))
                    .mapToInt(n -> Integer.parseInt(n.substring(5, n.indexOf('-', 5)))).max().orElse(0);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/docs/", this::doc);
        server.createContext("/post", this::post);
        server.createContext("/result/", this::result);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "WebApp"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    public int getPort() { return server.getAddress().getPort(); }
    /** Base address, e.g. http://127.0.0.1:8082 */
    public String url() { return "http://127.0.0.1:" + getPort(); }
    /** The address of a document in the docs folder (for Sign.DataURL). */
    public String docUrl(String name) { return url() + "/docs/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"); }
    /** The address to post to (Sign.PostURL: postUrl("sign"), Setup.PostURL: postUrl("setup")). */
    public String postUrl(String kind) { return url() + "/post/" + kind; }
    public Path postsFolder() { return postsDir; }
    public Path docsFolder() { return docs; }

    public synchronized List<Post> posts() { return Collections.unmodifiableList(new ArrayList<>(posts)); }

    /** Waits until at least count posts have come (or the time is over); returns the posts so far. */
    public synchronized List<Post> awaitPosts(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; posts.size() < count && left > 0; left = end - System.currentTimeMillis())
            wait(left);
        return posts();
    }

    // ---------------------------------------------------------------- handlers

    private void doc(HttpExchange ex) throws IOException {
        try (ex) {
            String name = ex.getRequestURI().getPath().substring("/docs/".length());
            Path f = docs.resolve(name).normalize();
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) { send(ex, 405, "text/plain", "GET only"); return; }
            if (!f.startsWith(docs) || !Files.isRegularFile(f)) { send(ex, 404, "text/plain", "No such document: " + name); return; }
            String type = Files.probeContentType(f);
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            if (method.equals("HEAD")) { ex.sendResponseHeaders(200, -1); return; }
            ex.sendResponseHeaders(200, Files.size(f));
            try (OutputStream out = ex.getResponseBody()) { Files.copy(f, out); }
        }
    }

    private void post(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, "text/plain", "POST only"); return; }
            String kind = ex.getRequestURI().getPath().replaceFirst("^/post/?", "").replace('/', '_');
            if (kind.isEmpty()) kind = "post";
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : url();
            Post p;
            synchronized (this) {
                int n = nextNumber++;
                Path file = postsDir.resolve(String.format("post-%04d-%s.properties", n, kind));
                Properties props = new Properties();
                props.putAll(fields);
                try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    props.store(w, "POST /post/" + kind + " at " + Instant.now());
                }
                String env = fields.get("Envelope");
                if (env != null) {
                    Files.writeString(postsDir.resolve(String.format("post-%04d-envelope.%s", n,
                            env.startsWith("-----BEGIN") ? "pem" : "b64")), env, StandardCharsets.UTF_8);
                    byte[] der = der(env);
                    if (der != null) Files.write(postsDir.resolve(String.format("post-%04d-envelope.p7m", n)), der);
                }
                p = new Post(n, kind, Collections.unmodifiableMap(fields), base + "/result/" + n, file);
                posts.add(p);
                notifyAll();
            }
            System.out.println("[WebApp] post " + p.number() + " (" + kind + "): ErrorCode=" + p.errorCode()
                    + (p.envelope() != null ? ", envelope of " + p.envelope().length() + " chars" : "") + " -> " + p.file());
            send(ex, 200, "text/plain; charset=UTF-8", p.resultUrl());
        }
    }

    private void result(HttpExchange ex) throws IOException {
        try (ex) {
            Matcher m = Pattern.compile("/result/(\\d+)/?").matcher(ex.getRequestURI().getPath());
            Post p = null;
            if (m.matches()) {
                int n = Integer.parseInt(m.group(1));
                synchronized (this) { for (Post q : posts) if (q.number() == n) p = q; }
            }
            if (p == null) { send(ex, 404, "text/plain", "No such result"); return; }
            boolean ok = "00".equals(p.errorCode()) || "0".equals(p.errorCode());
            StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Esito ")
                    .append(p.number()).append("</title></head><body><h1>")
                    .append(ok ? "Operazione riuscita" : "Operazione non riuscita").append("</h1><p>")
                    .append(esc(p.kind())).append(", ").append(p.time()).append("</p><table border=\"1\">");
            for (Map.Entry<String, String> e : p.fields().entrySet()) {
                String v = e.getValue();
                h.append("<tr><th>").append(esc(e.getKey())).append("</th><td>")
                 .append(e.getKey().equals("Envelope") ? "<pre>" + esc(v) + "</pre>" : esc(v)).append("</td></tr>");
            }
            h.append("</table></body></html>");
            send(ex, 200, "text/html; charset=UTF-8", h.toString());
        }
    }

    // ---------------------------------------------------------------- helpers

    static byte[] der(String text) {
        if (text == null) return null;
        try { return Base64.getDecoder().decode(text.replaceAll("-----[A-Z0-9 #]+-----", "").replaceAll("\\s", "")); }
        catch (IllegalArgumentException e) { return null; }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
