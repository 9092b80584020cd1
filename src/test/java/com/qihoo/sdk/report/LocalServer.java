/*
 * Serves HTTP on the loopback address for the tests. A GET returns the files entry for the exact
 * request path, and each POST body is kept as UTF-8 text in posts. The server's handler thread and
 * the test thread share files, posts and postCode. waitFor polls a condition while uploads run on
 * other threads.
 */
package com.qihoo.sdk.report;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A server on 127.0.0.1 for the tests: GET answers the files put in, POST bodies are kept. */
public class LocalServer implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> posts = new CopyOnWriteArrayList<>();
    public volatile int postCode = 200;
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the one it chose.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            int code = body == null ? 404 : 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A POST is answered with postCode, not 200 or 404, yet it still sends the body of
                // any file stored under that path.
                code = postCode;
            }
            // A length of -1 sends no body, where 0 would start a chunked response.
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(10, condition);
    }

    public static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms, at most seconds × 10 times; the default of 10 s allows up to 100
        // sleeps.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in " + seconds + " s");
        }
    }
}
