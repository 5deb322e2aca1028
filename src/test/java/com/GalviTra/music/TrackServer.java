/*
 * Runs a local HTTP server that tests download tracks from. The constructor binds a free port and
 * serves on a cached thread pool, and url() builds links to it. release() opens the one latch that
 * every /slow/ request waits on. stop() releases that latch first, so no handler stays blocked,
 * then stops the server at once.
 */
package com.GalviTra.music;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Serves TRACK as audio/mpeg on 127.0.0.1 at any path; paths under /missing answer 404, paths
 * ending in .html are served as text/html, and paths under /slow/ hold back all but the first
 * 1000 bytes until release().
 */
final class TrackServer {
    /**
     * The cast keeps the low byte of the index, so index 300 holds 44 and a test can check each
     * byte against its position.
     */
    static final byte[] TRACK = new byte[20000];

    static {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
    }

    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;

    TrackServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full 20000-byte length is always announced, so a /slow/ client sees a short body
            // until release().
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                out.flush();
                if (path.startsWith("/slow/")) {
                    // The latch opens only once, so after release() every waiting request, and any
                    // later one, finishes at once.
                    released.await();
                }
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (InterruptedException | IOException e) {
                // Closing on failure ends the response early, so the client gets a truncated body.
                exchange.close();
            }
        });
        server.start();
    }

    String url(String path) {
        // The path goes after the slash, so callers pass it without one, as in url("slow/a.mp3").
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    void release() {
        released.countDown();
    }

    void stop() {
        release();
        server.stop(0);
    }
}
