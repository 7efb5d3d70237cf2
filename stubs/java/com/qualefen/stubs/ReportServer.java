// Stand-in for the report server (multipart uploads to /ob/file/crash/upload and
// /ob/file/anr/upload) and the app server (JSON posts to /api/v1/apps/version and
// /api/v1/apps/page), on 127.0.0.1 for the tests.
package com.qualefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps every file part and every other request body it is sent, per path, and answers 200 with
 * a small JSON object, or 500 while failing is set (what was sent is kept all the same).
 */
public class ReportServer {

    /** One file part of a multipart upload: the path it came to, its part name, filename and bytes. */
    public record Part(String path, String name, String filename, byte[] data) {
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final HttpServer server;
    private final Map<String, List<Part>> files = new HashMap<>();
    private final Map<String, List<String>> bodies = new HashMap<>();
    private volatile boolean failing;

    /** Listens on a free port. */
    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** While true, every request is answered 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized List<Part> files(String path) {
        return new ArrayList<>(files.getOrDefault(path, new ArrayList<>()));
    }

    public synchronized List<String> bodies(String path) {
        return new ArrayList<>(bodies.getOrDefault(path, new ArrayList<>()));
    }

    /** Waits until at least n file parts have come to the path; false on timeout. */
    public boolean awaitFiles(String path, int n, long timeoutMillis) throws InterruptedException {
        return await(() -> files(path).size() >= n, timeoutMillis);
    }

    /** Waits until at least n bodies have come to the path; false on timeout. */
    public boolean awaitBodies(String path, int n, long timeoutMillis) throws InterruptedException {
        return await(() -> bodies(path).size() >= n, timeoutMillis);
    }

    private synchronized boolean await(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; !done.getAsBoolean(); left = end - System.currentTimeMillis()) {
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        synchronized (this) {
            if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
                files.computeIfAbsent(path, p -> new ArrayList<>()).addAll(parse(path, body, boundary.group(1)));
            } else {
                bodies.computeIfAbsent(path, p -> new ArrayList<>()).add(new String(body, StandardCharsets.UTF_8));
            }
            notifyAll();
        }
        byte[] answer = (failing ? "{\"code\":500}" : "{\"code\":0,\"msg\":\"ok\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(failing ? 500 : 200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Splits a multipart/form-data body at its delimiters ("\r\n--" + boundary; the first one may
     * lack the CRLF) and keeps the parts that carry a filename.
     */
    private static List<Part> parse(String path, byte[] body, String boundary) {
        byte[] data = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int next = indexOf(data, delimiter, start);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher filename = FILENAME.matcher(headers);
            if (filename.find()) {
                Matcher name = NAME.matcher(headers.replace("\r\n", ";"));
                parts.add(new Part(path, name.find() ? name.group(1) : null, filename.group(1),
                        Arrays.copyOfRange(data, headersEnd + 4, next)));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        for (int i = from; i <= data.length - target.length; i++) {
            if (Arrays.equals(data, i, i + target.length, target, 0, target.length)) {
                return i;
            }
        }
        return -1;
    }
}
