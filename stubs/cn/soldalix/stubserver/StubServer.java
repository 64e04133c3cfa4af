/*
 * Stands in for the app's backend (which is not part of this project): a plain loopback HTTP
 * server with no per-endpoint logic, for runs and tests.
 */
package cn.soldalix.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The backend stand-in. Start: {@code java cn.soldalix.stubserver.StubServer <port> <reply-dir> [journal-file]}
 * (port 0 picks a free one; the address is printed as "StubServer listening on http://127.0.0.1:PORT").
 * <p>
 * Replies: a request METHOD /a/b/c is answered with the file {@code <reply-dir>/METHOD/a/b/c.json}
 * (".json" is not added again when the path already ends with it, so GET /base/version/check.json
 * reads {@code <reply-dir>/GET/base/version/check.json}). A file {@code <same name>.status} beside it
 * holding a number sets the HTTP status (default 200). With no reply file the answer is the empty
 * success envelope {@code {"code":1,"msg":""}}.
 * <p>
 * Files: a multipart POST under /commons/file (the app's upload.json) stores each file part and,
 * unless a reply file exists, answers {@code {"code":1,"msg":"","file":{"id":...,"name":...,
 * "viewpath":"/commons/file/view/ID","size":...}}}; GET /commons/file/ID and /commons/file/view/ID
 * (query such as ?thumb ignored, "Range: bytes=N-" honoured) serve the stored bytes back.
 * <p>
 * Journal: every request is recorded (method, path, query, headers, body; form fields and
 * multipart parts parsed) and appended as one JSON line to the journal file (default
 * stub-journal.jsonl in the working directory); {@code GET /__stub/journal} returns the journal as
 * a JSON array, {@code DELETE /__stub/journal} empties it (neither is recorded).
 */
public class StubServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String EMPTY_SUCCESS = "{\"code\":1,\"msg\":\"\"}";

    private static final String FILE_PREFIX = "/commons/file";

    private final File replyDir;

    private final File journalFile;

    private final List<Entry> journal = Collections.synchronizedList(new ArrayList<Entry>());

    private final Map<String, StoredFile> files = new ConcurrentHashMap<String, StoredFile>();

    private final AtomicInteger sequence = new AtomicInteger();

    private final AtomicInteger fileSequence = new AtomicInteger();

    private final HttpServer server;

    public StubServer(int port, File replyDir, File journalFile) throws IOException {
        this.replyDir = replyDir;
        this.journalFile = journalFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StubServer <port> <reply-dir> [journal-file]");
            System.exit(2);
        }
        File journal = new File(args.length > 2 ? args[2] : "stub-journal.jsonl");
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new File(args[1]), journal);
        stub.start();
        System.out.println("StubServer listening on " + stub.baseUrl() + " replies from "
                + new File(args[1]).getAbsolutePath() + " journal " + journal.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8089, the value to give the app's app.server.url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The requests recorded so far, oldest first. */
    public List<Entry> journal() {
        synchronized (journal) {
            return new ArrayList<Entry>(journal);
        }
    }

    public void clearJournal() {
        journal.clear();
    }

    /** The bytes stored under a file id, or null. */
    public byte[] storedFile(String id) {
        StoredFile f = files.get(id);
        return f == null ? null : f.bytes;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());

        if ("/__stub/journal".equals(path)) {
            if ("DELETE".equals(method)) {
                clearJournal();
                send(exchange, 200, "application/json;charset=UTF-8", "[]".getBytes(UTF8));
            } else {
                StringBuilder sb = new StringBuilder("[");
                List<Entry> entries = journal();
                for (int i = 0; i < entries.size(); i++) {
                    sb.append(i == 0 ? "" : ",").append(entries.get(i).toJson());
                }
                send(exchange, 200, "application/json;charset=UTF-8", sb.append(']').toString().getBytes(UTF8));
            }
            return;
        }

        Entry entry = new Entry(sequence.incrementAndGet(), method, decode(path), query,
                exchange.getRequestHeaders(), body);
        List<String> storedIds = new ArrayList<String>();
        if (entry.multipart != null && "POST".equals(method) && path.startsWith(FILE_PREFIX)) {
            for (Part part : entry.multipart) {
                if (part.fileName != null) {
                    String id = "f" + fileSequence.incrementAndGet() + "x" + Long.toHexString(System.nanoTime() & 0xffffff);
                    files.put(id, new StoredFile(part.fileName, part.bytes));
                    storedIds.add(id);
                }
            }
        }
        record(entry);

        File reply = replyFile(method, decode(path));
        if (reply != null && reply.isFile()) {
            send(exchange, replyStatus(reply), "application/json;charset=UTF-8", Files.readAllBytes(reply.toPath()));
            return;
        }
        if (!storedIds.isEmpty()) {
            String id = storedIds.get(storedIds.size() - 1);
            StoredFile f = files.get(id);
            String json = "{\"code\":1,\"msg\":\"\",\"file\":{\"id\":" + quote(id) + ",\"name\":" + quote(f.name)
                    + ",\"viewpath\":" + quote(FILE_PREFIX + "/view/" + id) + ",\"size\":" + f.bytes.length + "}}";
            send(exchange, 200, "application/json;charset=UTF-8", json.getBytes(UTF8));
            return;
        }
        if ("GET".equals(method) && path.startsWith(FILE_PREFIX + "/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            StoredFile f = files.get(id);
            if (f != null) {
                sendFile(exchange, f);
            } else {
                send(exchange, 404, "application/json;charset=UTF-8", "{\"code\":0,\"msg\":\"no such file\"}".getBytes(UTF8));
            }
            return;
        }
        send(exchange, 200, "application/json;charset=UTF-8", EMPTY_SUCCESS.getBytes(UTF8));
    }

    private File replyFile(String method, String path) {
        if (replyDir == null) {
            return null;
        }
        String rel = path.startsWith("/") ? path.substring(1) : path;
        if (rel.isEmpty() || rel.contains("..")) {
            return null;
        }
        if (!rel.endsWith(".json")) {
            rel = rel + ".json";
        }
        return new File(new File(replyDir, method), rel);
    }

    private static int replyStatus(File reply) throws IOException {
        File status = new File(reply.getPath() + ".status");
        if (status.isFile()) {
            return Integer.parseInt(new String(Files.readAllBytes(status.toPath()), UTF8).trim());
        }
        return 200;
    }

    private void record(Entry entry) {
        journal.add(entry);
        if (journalFile == null) {
            return;
        }
        synchronized (this) {
            File parent = journalFile.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(journalFile, true);
                out.write((entry.toJson() + "\n").getBytes(UTF8));
            } catch (IOException e) {
                System.err.println("StubServer: journal write failed: " + e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                        // the entry stays in memory
                    }
                }
            }
        }
    }

    private static void sendFile(HttpExchange exchange, StoredFile f) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            try {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
            } catch (NumberFormatException ignored) {
                from = 0;
            }
        }
        if (from >= f.bytes.length && from > 0) {
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        byte[] out = from > 0 ? java.util.Arrays.copyOfRange(f.bytes, from, f.bytes.length) : f.bytes;
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (f.bytes.length - 1) + "/" + f.bytes.length);
        }
        send(exchange, from > 0 ? 206 : 200, "application/octet-stream", out);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.flush();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = formDecode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : formDecode(pair.substring(eq + 1));
            List<String> values = map.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                map.put(key, values);
            }
            values.add(value);
        }
        return map;
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static String mapJson(Map<String, List<String>> map) {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            sb.append(first ? "" : ",").append(quote(e.getKey())).append(':');
            first = false;
            List<String> values = e.getValue();
            if (values.size() == 1) {
                sb.append(quote(values.get(0)));
            } else {
                sb.append('[');
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "" : ",").append(quote(values.get(i)));
                }
                sb.append(']');
            }
        }
        return sb.append('}').toString();
    }

    /** One recorded request. */
    public static class Entry {
        public final int seq;
        public final long time;
        public final String method;
        /** Decoded path, e.g. /base/cover/check */
        public final String path;
        /** Raw query string, or null. */
        public final String query;
        /** Query parameters, decoded. */
        public final Map<String, List<String>> params;
        /** Request headers, names in lower case. */
        public final Map<String, List<String>> headers;
        /** Body as text (multipart file bytes are left out). */
        public final String body;
        /** Fields of a form-urlencoded body, else null. */
        public final Map<String, List<String>> form;
        /** Parts of a multipart body, else null. */
        public final List<Part> multipart;

        Entry(int seq, String method, String path, String query, Headers requestHeaders, byte[] bodyBytes) {
            this.seq = seq;
            this.time = System.currentTimeMillis();
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = parseForm(query);
            Map<String, List<String>> h = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> e : requestHeaders.entrySet()) {
                h.put(e.getKey().toLowerCase(Locale.ROOT), new ArrayList<String>(e.getValue()));
            }
            this.headers = h;
            String contentType = requestHeaders.getFirst("Content-Type");
            String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            if (ct.startsWith("multipart/")) {
                this.multipart = Part.parse(bodyBytes, contentType);
                StringBuilder sb = new StringBuilder();
                for (Part p : multipart) {
                    if (p.fileName == null) {
                        sb.append(p.name).append('=').append(new String(p.bytes, UTF8)).append('\n');
                    } else {
                        sb.append(p.name).append("=<file ").append(p.fileName).append(", ")
                                .append(p.bytes.length).append(" bytes>\n");
                    }
                }
                this.body = sb.toString();
                this.form = null;
            } else {
                this.multipart = null;
                this.body = new String(bodyBytes, UTF8);
                this.form = ct.startsWith("application/x-www-form-urlencoded") ? parseForm(body) : null;
            }
        }

        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String toJson() {
            StringBuilder sb = new StringBuilder("{");
            sb.append("\"seq\":").append(seq);
            sb.append(",\"time\":").append(time);
            sb.append(",\"method\":").append(quote(method));
            sb.append(",\"path\":").append(quote(path));
            sb.append(",\"query\":").append(quote(query));
            sb.append(",\"params\":").append(mapJson(params));
            sb.append(",\"headers\":").append(mapJson(headers));
            sb.append(",\"body\":").append(quote(body));
            if (form != null) {
                sb.append(",\"form\":").append(mapJson(form));
            }
            if (multipart != null) {
                sb.append(",\"parts\":[");
                for (int i = 0; i < multipart.size(); i++) {
                    Part p = multipart.get(i);
                    sb.append(i == 0 ? "" : ",").append("{\"name\":").append(quote(p.name))
                            .append(",\"fileName\":").append(quote(p.fileName))
                            .append(",\"size\":").append(p.bytes.length).append('}');
                }
                sb.append(']');
            }
            return sb.append('}').toString();
        }
    }

    /** One part of a multipart body. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final byte[] bytes;

        Part(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }

        static List<Part> parse(byte[] body, String contentType) {
            List<Part> parts = new ArrayList<Part>();
            String boundary = null;
            for (String piece : contentType.split(";")) {
                piece = piece.trim();
                if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    boundary = piece.substring(9).replace("\"", "");
                }
            }
            if (boundary == null) {
                return parts;
            }
            byte[] delimiter = ("--" + boundary).getBytes(UTF8);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start = skipCrlf(body, start);
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
                if (headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headerText = new String(body, start, headerEnd - start, UTF8);
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2 >= dataStart ? next - 2 : dataStart;
                String name = null;
                String fileName = null;
                for (String line : headerText.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                        name = attribute(line, "name");
                        fileName = attribute(line, "filename");
                    }
                }
                parts.add(new Part(name, fileName == null ? null : decode(fileName),
                        java.util.Arrays.copyOfRange(body, dataStart, dataEnd)));
                pos = next;
            }
            return parts;
        }

        private static String attribute(String line, String key) {
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(key + "=")) {
                    String v = piece.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
                }
            }
            return null;
        }

        private static int skipCrlf(byte[] b, int i) {
            if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') {
                return i + 2;
            }
            return i;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = from; i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    private static class StoredFile {
        final String name;
        final byte[] bytes;

        StoredFile(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }
}
