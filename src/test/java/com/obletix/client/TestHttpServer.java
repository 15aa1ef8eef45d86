/*
 * Serves HTTP on a free loopback port for the tests. Each request's body is read and recorded as a
 * Received before the given Handler answers it. respond writes a status, a content type and UTF-8
 * text. Tests read received from their own thread while the server thread appends to it.
 */
package com.obletix.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process HTTP server of the tests: it records each request it receives and answers with the
 * handler it is given, by default 200 and an empty JSON object.
 */
public class TestHttpServer implements AutoCloseable {

    public interface Handler {
        void answer(HttpExchange exchange, String body) throws IOException;
    }

    /**
     * What a request carried.
     */
    public static class Received {
        public final String method;
        public final String uri;
        public final com.sun.net.httpserver.Headers headers;
        public final String body;

        Received(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.uri = exchange.getRequestURI().toString();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }
    }

    /**
     * Copy-on-write because the server thread appends while test threads iterate over it or clear
     * it.
     */
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestHttpServer(Handler handler) throws IOException {
        // Port 0 lets the system pick a free port, which hostAndPort later reports; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole body is read before recording, so Received.body holds it even when the
            // handler ignores it.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(new Received(exchange, body));
            handler.answer(exchange, body);
            // Ends the exchange once the handler has answered; respond opens the body stream only
            // when there is text.
            exchange.close();
        });
        server.start();
    }

    public TestHttpServer() throws IOException {
        this((exchange, body) -> respond(exchange, 200, "application/json", "{}"));
    }

    public static void respond(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells the JDK server there is no body, as the 302 and 204 answers here
        // need; 0 would mean a chunked body instead.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * host:port of the server, as an export's URI host takes it.
     */
    public String hostAndPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Received last() {
        // Throws if nothing has been received yet.
        return received.get(received.size() - 1);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
