/*
 * Serves fixed response bodies over HTTP on the loopback interface so that tests can point
 * CampaignModel URLs at it. Tests register bodies by path with serve, build addresses with url,
 * and read requests to see how many calls arrived. Paths with no registered body get status 500.
 */
package com.renmelia.bola;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A loopback HTTP server for the tests: serves set bodies by path, 500 for the rest, and counts requests. */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Filled from the test thread and read on the server's handler thread, hence the concurrent
     * map.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, so parallel servers never collide; url reads
        // the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the lookup, so requests answered with 500 count as well.
            requests.incrementAndGet();
            // Only the path is matched, so a query string does not change which body is served.
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "error" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void serve(String path, String body) {
        bodies.put(path, body);
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
