/*
 * Runs the JDK's HttpServer on the loopback address at a free port and makes itself the JVM's
 * plain-http proxy, so a request to any http url is answered by its path from the answers map.
 * Tests register answers with serve or serveHeld, read request counts with hits, and close the
 * server to clear the proxy settings and stop it. Paths with no registered answer get a 404 with a
 * short text body.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A web server on this machine for the tests. It is made the JVM's HTTP proxy, so the app's placeholder
 * hosts (plain http) reach it; it answers by the request's path.
 */
public final class TestServer implements AutoCloseable {

    /** One answer: status, content type and body. */
    public static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        /**
         * Not final: serveHeld attaches it after construction. While it is null, the whole body is
         * sent at once.
         */
        CountDownLatch gate;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system's default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the answer is looked up, so requests to unregistered paths are
            // counted too.
            hits.merge(path, 1, Integer::sum);
            Answer answer = answers.get(path);
            if (answer == null) {
                answer = new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            // A length of -1 tells HttpServer that no body follows, so an empty body sends headers
            // only.
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For a gated 10-byte body, 5 bytes are written and flushed so the client can read
                // them, the handler waits up to 10 s on the gate, and then it writes the other 5.
                // The wait's result is ignored, so an unopened gate still finishes after 10 s.
                int half = answer.gate == null ? answer.body.length : answer.body.length / 2;
                out.write(answer.body, 0, half);
                out.flush();
                if (answer.gate != null) {
                    try {
                        answer.gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, then sends the rest of the body anyway.
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(answer.body, half, answer.body.length - half);
            }
        });
        server.start();
        // Set after start so the chosen port is known. These properties are process-wide, so the
        // most recently created server receives the proxied requests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public TestServer serve(String path, int status, String contentType, byte[] body) {
        answers.put(path, new Answer(status, contentType, body));
        return this;
    }

    public TestServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the first half of the body, then holds the rest until the gate opens (a download in progress). */
    public TestServer serveHeld(String path, String contentType, byte[] body, CountDownLatch gate) {
        serve(path, 200, contentType, body);
        // The gate goes on the answer just stored, which replaces any earlier answer for the path.
        answers.get(path).gate = gate;
        return this;
    }

    /** How many requests reached the path. */
    public int hits(String path) {
        Integer n = hits.get(path);
        return n == null ? 0 : n;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
