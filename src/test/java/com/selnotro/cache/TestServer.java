/*
 * Runs a JDK HttpServer on a free loopback port. One handler takes every path: it counts the
 * request, records its body, waits on gate when one is set, then answers 200 with the stored bytes
 * or 404 with no body. Tests set bodies and gate from their own thread while the server's thread
 * reads them, hence the concurrent maps and volatile fields.
 */
package com.selnotro.cache;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP server on 127.0.0.1 for the tests: serves the bodies put in {@link #bodies} (404 for the
 * others), counts the requests of each path and keeps the last request body.
 */
public class TestServer {
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    public final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();
    public volatile String lastBody;
    /* Requests wait for it when set. */
    public volatile CountDownLatch gate;

    private final HttpServer mServer;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the real port back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counting before the gate means a request held at the gate is already counted.
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            lastBody = new String(readAll(exchange.getRequestBody()), "UTF-8");
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and answers at once.
                Thread.currentThread().interrupt();
            }
            byte[] body = bodies.get(path);
            // A length of -1 tells HttpServer that no body follows, which the 404 needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public int count(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        mServer.stop(0);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
