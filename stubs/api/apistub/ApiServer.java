// Stand-in for the app's web API, for the tests and the app-start command. The real service
// cannot be reached here, so this small HTTP server answers in its place, in the same JVM:
// start() binds 127.0.0.1 on a free port and points the JVM at it through the standard proxy
// properties http.proxyHost / http.proxyPort, so the app's unchanged URLs
// (http://<host>.example/smule_client/smule_api_v1.1.php, form POSTs) arrive here with absolute
// request URIs. It also serves the media (http://media.example/<kind>/<key>.<ext>, with
// Content-Length and Range) and pictures (http://img.example/pic/<name>.png, one PNG
// placeholder) that its replies name. Every reply is worked out from stubs/api/data.json and the
// request (see StubData).
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

public final class ApiServer {

    /** The one path of the API on every *.example host. */
    public static final String API_PATH = "/smule_client/smule_api_v1.1.php";

    private static final byte[] PNG = makePng(16, 16, 0x3F, 0x8E, 0xD8);

    private final HttpServer server;
    private final ExecutorService pool;
    private final StubData data;
    private final int port;

    private ApiServer(StubData data) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        final AtomicInteger n = new AtomicInteger();
        this.pool = Executors.newFixedThreadPool(6, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "apistub-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                route(ex);
            }
        });
        server.start();
        this.port = server.getAddress().getPort();
    }

    /**
     * Loads the data, binds 127.0.0.1 on a free port, starts serving and sets http.proxyHost /
     * http.proxyPort to this server.
     */
    public static ApiServer start() throws IOException {
        ApiServer s = new ApiServer(StubData.load());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port));
        return s;
    }

    public int port() {
        return port;
    }

    /** Stops the server and clears the proxy properties (when they still point at it). */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        if (String.valueOf(port).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private void route(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            String path = uri.getPath();
            if (!host.endsWith(".example")) {
                sendText(ex, 502, "apistub: no such host here: " + host);
            } else if (path.equals(API_PATH)) {
                api(ex);
            } else if (path.startsWith("/pic/")) {
                picture(ex);
            } else if (path.matches("/(video|audio|mp3|m4a)/[^/]+")) {
                media(ex, path);
            } else {
                sendText(ex, 404, "apistub: not found: " + path);
            }
        } catch (Throwable t) {
            // The client may have gone away (e.g. it only wanted the headers); nothing to do.
            try {
                sendText(ex, 500, "apistub: " + t);
            } catch (Throwable ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        JSONObject reply = data.reply(params);
        byte[] body = asciiJson(reply.toString()).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, body);
    }

    private static void parseForm(String raw, Map<String, String> out) {
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The app decodes replies as ISO-8859-1, so everything past ASCII goes out as a \\u escape. */
    private static String asciiJson(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private void media(HttpExchange ex, String path) throws IOException {
        String[] parts = path.substring(1).split("/");
        String kind = parts[0];
        String file = parts[1];
        int dot = file.lastIndexOf('.');
        String key = dot < 0 ? file : file.substring(0, dot);
        StubData.Perf p = data.perfs.get(key);
        long size = p == null ? 0 : StubData.size(p, kind);
        if (size <= 0 || !path.equals(URI.create(StubData.mediaUrl(p, kind)).getPath())) {
            sendText(ex, 404, "apistub: no such media: " + path);
            return;
        }
        String type = kind.equals("video") ? "video/mp4" : kind.equals("m4a") ? "audio/mp4" : "audio/mpeg";
        long seed = (kind + "/" + key).hashCode();

        long start = 0, end = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // bytes=a-b, the form that the app sends
            String spec = range.substring(range.indexOf('=') + 1);
            int dash = spec.indexOf('-');
            start = Long.parseLong(spec.substring(0, dash));
            end = Math.min(size - 1, Long.parseLong(spec.substring(dash + 1)));
            if (start >= size || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                sendText(ex, 416, "apistub: range not satisfiable");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, length);
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[8192];
        long pos = start;
        while (pos <= end) {
            int n = (int) Math.min(buf.length, end - pos + 1);
            for (int i = 0; i < n; i++) buf[i] = mediaByte(seed, pos + i);
            out.write(buf, 0, n);
            pos += n;
        }
        out.close();
    }

    /** Byte at position pos of a media file: the same for every request, so ranges fit together. */
    static byte mediaByte(long seed, long pos) {
        long x = seed * 0x9E3779B97F4A7C15L + pos * 0xBF58476D1CE4E5B9L;
        x ^= x >>> 31;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 29;
        return (byte) x;
    }

    private void picture(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "image/png");
        send(ex, 200, PNG);
    }

    /** A w x h PNG of one RGB colour, built by hand (no AWT). */
    static byte[] makePng(int w, int h, int r, int g, int b) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < w; x++) {
                    raw.write(r);
                    raw.write(g);
                    raw.write(b);
                }
            }
            Deflater def = new Deflater();
            def.setInput(raw.toByteArray());
            def.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (!def.finished()) {
                int n = def.deflate(buf);
                z.write(buf, 0, n);
            }
            def.end();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter set, no interlace
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        writeInt(out, body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }
}
