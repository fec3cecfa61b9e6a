package com.briredex.smarttv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Serves the registration and trigger paths on 127.0.0.1:80, where stubs/hosts sends the app's
 * server names, and records the forms that the app posts.
 */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final LinkedBlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
    private volatile int status = 200;
    private volatile String answer = "{\"method\":\"Register\",\"success\":\"true\",\"uniqueID\":\"u-1\"}";

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            form.put("path", exchange.getRequestURI().getPath());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            posts.add(form);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Answers every later request with this status and body. */
    public void answer(int status, String body) {
        this.status = status;
        this.answer = body;
    }

    /** The next form posted, with its path under "path"; null if none comes within 5 s. */
    public Map<String, String> nextPost() throws InterruptedException {
        return posts.poll(5, TimeUnit.SECONDS);
    }

    public boolean nothingPosted() {
        return posts.isEmpty();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
