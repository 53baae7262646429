// Stand-in for the outside servers the app talks to (a radio station with its stream and its SHOUTcast v1
// status page /7.html, a file host for downloads and remote playlists): an HTTP server on 127.0.0.1 at a free
// port that serves only what a test gives it.
package com.mivorio.dev587431.app639036;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class LoopbackServer implements AutoCloseable {

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final CountDownLatch gate;

        Answer(int status, String contentType, byte[] body, CountDownLatch gate) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.gate = gate;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /** Each request as "METHOD path", in order, with the headers of the last one. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile Map<String, List<String>> lastHeaders;

    public LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves body with status 200 at path. */
    public LoopbackServer serve(String path, String contentType, byte[] body) {
        return answer(path, 200, contentType, body);
    }

    public LoopbackServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers path with the given status and body. */
    public LoopbackServer answer(String path, int status, String contentType, byte[] body) {
        answers.put(path, new Answer(status, contentType, body, null));
        return this;
    }

    /** Serves body at path, sending its second half only once gate opens (a transfer in progress). */
    public LoopbackServer serveHeld(String path, String contentType, byte[] body, CountDownLatch gate) {
        answers.put(path, new Answer(200, contentType, body, gate));
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        lastHeaders = exchange.getRequestHeaders();
        Answer answer = answers.get(exchange.getRequestURI().getPath());
        if (answer == null) {
            answer = new Answer(404, "text/plain", new byte[0], null);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int held = answer.gate == null ? 0 : answer.body.length / 2;
            if (held > 0) {
                out.write(answer.body, 0, held);
                out.flush();
                try {
                    answer.gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(answer.body, held, answer.body.length - held);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
