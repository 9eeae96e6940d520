// Stand-in for the servers the pages talk to: plain HTTP on 127.0.0.1 (ephemeral port). It answers the bodies put
// under a path, "/echo" with the request's own body, anything else with 404; it keeps the last request body.
package com.allatra.platformapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StandInServer implements HttpHandler {
    /**
     * Bodies served by path, held as UTF-8 bytes. The map is static, so every test in the run
     * shares it until stop clears it. It is concurrent because the handler thread reads it while
     * tests put into it.
     */
    private static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();
    private static HttpServer server;
    /**
     * Body of the latest request to any path. The server's handler thread writes it and tests read
     * it, hence volatile.
     */
    static volatile String lastBody = "";

    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new StandInServer());
        server.start();
    }

    static void stop() {
        server.stop(0);
        BODIES.clear();
    }

    /**
     * Valid only between start and stop, since the port comes from the running server.
     */
    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A second put for the same path replaces the first body.
     */
    static String put(String path, String body) {
        BODIES.put(path, body.getBytes(StandardCharsets.UTF_8));
        return url(path);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) > 0; ) {
            request.write(buffer, 0, len);
        }
        // Recorded before routing, so requests that end in 404 update it too.
        lastBody = new String(request.toByteArray(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        // getPath leaves out any query string. "/echo" is checked before the map, so a body put
        // under "/echo" is never served.
        byte[] body = "/echo".equals(path) ? request.toByteArray() : BODIES.get(path);
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        // An empty body gives length 0, which HttpServer takes as chunked encoding; closing the
        // stream ends the response.
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
